#ifdef GL_ES
precision mediump float;
#endif

// Texture bound to unit 0 by the caller, tinted by light (1.0 keeps it as is).
uniform sampler2D u_texture;
uniform vec4 light;

varying vec2 v_texCoord0;

void main() {
    vec4 color = texture2D(u_texture, v_texCoord0) * light;
    if (color.a < 0.1) {
        discard;
    }
    gl_FragColor = color;
}
