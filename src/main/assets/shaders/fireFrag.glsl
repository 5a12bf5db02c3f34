#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_texture;
varying vec2 v_texCoord0;
varying float v_flicker;

void main() {
    vec4 color = texture2D(u_texture, v_texCoord0);
    color.rgb *= v_flicker;
    if (color.a < 0.05) {
        discard;
    }
    gl_FragColor = color;
}
