#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_texture;

varying vec4 v_color;
varying vec2 v_texCoord0;

void main() {
    // The step bars of the enemy are drawn in red: the bar keeps its shading and alpha.
    vec4 color = texture2D(u_texture, v_texCoord0) * v_color;
    float light = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(vec3(1.0, 0.22, 0.18) * (0.4 + 0.8 * light), color.a);
}
