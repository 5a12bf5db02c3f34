#ifdef GL_ES
precision mediump float;
#endif

varying vec3 v_color;
varying vec2 v_texCoord;

void main() {
    // An ellipse touching the rectangle's sides: opaque inside, transparent in the corners, with
    // a soft edge.
    float d = length(v_texCoord - vec2(0.5)) * 2.0;
    float inside = 1.0 - smoothstep(0.9, 1.0, d);
    gl_FragColor = vec4(v_color, 0.5 * inside);
}
