#ifdef GL_ES
precision mediump float;
#endif

varying vec4 v_color;
varying vec2 v_texCoord;

void main() {
    // White cloud that is opaque on the outer edge (u = 0) and fades out toward the field.
    float fade = 1.0 - smoothstep(0.0, 1.0, v_texCoord.x);
    gl_FragColor = vec4(v_color.rgb, v_color.a * fade);
}
