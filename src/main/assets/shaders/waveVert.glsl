// Sea quads from FlexBatch: position, packed colour and texture coordinates.
attribute vec3 a_position;
attribute vec4 a_color;
attribute vec2 a_texCoord0;

uniform mat4 u_projTrans;
uniform float u_time;

varying vec4 v_color;
varying vec2 v_texCoord0;
varying float v_phase;

void main() {
    v_color = a_color;
    // The texture drifts slowly while u_time swings between 0 and 10.
    v_texCoord0 = a_texCoord0 + vec2(u_time * 0.01, sin(u_time * 0.6) * 0.01);
    v_phase = u_time * 2.0;
    gl_Position = u_projTrans * vec4(a_position, 1.0);
}
