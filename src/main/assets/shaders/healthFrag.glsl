#ifdef GL_ES
precision mediump float;
#endif

// The bar colour, taken from the material's diffuse colour.
uniform vec4 u_color;

void main() {
    gl_FragColor = u_color;
}
