#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_texture;

varying vec4 v_color;
varying vec2 v_texCoords;

// The text in its colour over a dark outline one texel wide.
void main() {
    vec4 text = v_color * texture2D(u_texture, v_texCoords);
    float d = 0.002;
    float outline = max(max(texture2D(u_texture, v_texCoords + vec2(d, 0.0)).a,
                            texture2D(u_texture, v_texCoords - vec2(d, 0.0)).a),
                        max(texture2D(u_texture, v_texCoords + vec2(0.0, d)).a,
                            texture2D(u_texture, v_texCoords - vec2(0.0, d)).a));
    gl_FragColor = mix(vec4(0.0, 0.0, 0.0, outline * v_color.a), text, text.a);
}
