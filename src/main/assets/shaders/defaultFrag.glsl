#ifdef GL_ES
precision mediump float;
#endif

varying float v_light;

void main() {
    // Untextured parts (the torch handle) are wood brown.
    gl_FragColor = vec4(vec3(0.45, 0.29, 0.13) * v_light, 1.0);
}
