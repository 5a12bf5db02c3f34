#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_texture;
// 1 while the tutorial dims the battlefield, else 0.
uniform float alpha;

varying vec4 v_color;
varying vec2 v_texCoord0;
varying float v_phase;

void main() {
    // Crests: a band of light moves across the water.
    float wave = 0.9 + 0.1 * sin(v_texCoord0.x * 40.0 + v_texCoord0.y * 25.0 + v_phase);
    vec4 color = texture2D(u_texture, v_texCoord0) * v_color;
    color.rgb *= wave * (1.0 - 0.6 * alpha);
    gl_FragColor = color;
}
