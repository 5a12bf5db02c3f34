#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_texture;
uniform float u_time;

varying vec2 v_texCoord0;

void main() {
    vec4 color = texture2D(u_texture, v_texCoord0);
    // Flicker: brightness moves between 0.85 and 1.15 with u_time.
    color.rgb *= 1.0 + 0.15 * u_time;
    if (color.a < 0.05) {
        discard;
    }
    gl_FragColor = color;
}
