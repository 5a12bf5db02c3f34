// The cloud border strip, drawn four times. Per instance: i_offset moves it, rotate.x stretches it
// along its length and rotate.y turns it about Y (radians).
attribute vec3 a_position;
attribute vec4 a_color;
attribute vec2 a_texCoord;
attribute vec3 i_offset;
attribute vec2 rotate;

uniform mat4 u_projViewTrans;

varying vec4 v_color;
varying vec2 v_texCoord;

void main() {
    float c = cos(rotate.y);
    float s = sin(rotate.y);
    vec3 position = vec3(a_position.x * rotate.x, a_position.y, a_position.z);
    position = vec3(c * position.x + s * position.z, position.y, -s * position.x + c * position.z);
    v_color = a_color;
    v_texCoord = a_texCoord;
    gl_Position = u_projViewTrans * vec4(position + i_offset, 1.0);
}
