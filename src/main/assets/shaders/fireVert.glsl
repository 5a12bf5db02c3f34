attribute vec3 a_position;
attribute vec2 a_texCoord0;

uniform mat4 u_projTrans;
uniform mat4 u_worldTrans;
uniform float u_time;

varying vec2 v_texCoord0;
varying float v_flicker;

void main() {
    // The flame sways sideways with u_time (sin of the time, -1..1); its base stays in place.
    vec3 position = a_position;
    position.x += u_time * 0.15 * a_texCoord0.y;
    v_texCoord0 = a_texCoord0;
    // Flicker: brightness moves between 0.85 and 1.15 with u_time.
    v_flicker = 1.0 + 0.15 * u_time;
    gl_Position = u_projTrans * u_worldTrans * vec4(position, 1.0);
}
