attribute vec3 a_position;
attribute vec3 a_normal;

uniform mat4 u_projTrans;
uniform mat4 u_worldTrans;

varying float v_light;

void main() {
    vec3 normal = normalize((u_worldTrans * vec4(a_normal, 0.0)).xyz);
    // Light from above: faces turned up are lit fully, faces turned down keep 40 percent.
    v_light = 0.4 + 0.6 * max(normal.y, 0.0);
    gl_Position = u_projTrans * u_worldTrans * vec4(a_position, 1.0);
}
