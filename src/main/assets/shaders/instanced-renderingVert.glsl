// One instanced mesh drawn many times. Per instance: i_offset is the world position and rt holds
// the rotation in radians about X, Y and Z in rt.y, rt.z and rt.w (rt.x is unused).
attribute vec3 a_position;
attribute vec2 a_texCoord0;
attribute vec3 i_offset;
attribute vec4 rt;

uniform mat4 u_projViewTrans;

varying vec2 v_texCoord0;

void main() {
    float cx = cos(rt.y);
    float sx = sin(rt.y);
    float cy = cos(rt.z);
    float sy = sin(rt.z);
    float cz = cos(rt.w);
    float sz = sin(rt.w);
    mat3 rotX = mat3(1.0, 0.0, 0.0, 0.0, cx, sx, 0.0, -sx, cx);
    mat3 rotY = mat3(cy, 0.0, -sy, 0.0, 1.0, 0.0, sy, 0.0, cy);
    mat3 rotZ = mat3(cz, sz, 0.0, -sz, cz, 0.0, 0.0, 0.0, 1.0);
    vec3 position = rotZ * rotY * rotX * a_position + i_offset;
    v_texCoord0 = a_texCoord0;
    gl_Position = u_projViewTrans * vec4(position, 1.0);
}
