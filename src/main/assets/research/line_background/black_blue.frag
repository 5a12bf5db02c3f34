#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_texture;

varying vec4 v_color;
varying vec2 v_texCoords;

// The picture in shades of blue, for the part of a research already done.
void main() {
    vec4 colour = v_color * texture2D(u_texture, v_texCoords);
    float grey = dot(colour.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(grey * 0.3, grey * 0.5, grey, colour.a);
}
