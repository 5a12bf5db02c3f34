#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_texture;
// The lit part of the plateau in texture space: u from 0 to u_valueX and v from 0 to u_valueY.
uniform float u_valueX;
uniform float u_valueY;

varying vec2 v_texCoord0;

void main() {
    vec4 color = texture2D(u_texture, v_texCoord0);
    float lit = step(v_texCoord0.x, u_valueX) * step(v_texCoord0.y, u_valueY);
    // Outside the lit part the plateau keeps a quarter of its brightness.
    color.rgb *= mix(0.25, 1.0, lit);
    gl_FragColor = color;
}
