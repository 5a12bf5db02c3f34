#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D u_texture;
// Radius of the glass disc in texture space (0.5 touches the sides).
uniform float radius;

varying vec4 v_color;
varying vec2 v_texCoord0;

void main() {
    vec4 color = texture2D(u_texture, v_texCoord0) * v_color;
    float d = length(v_texCoord0 - vec2(0.5));
    // Inside the disc the icon is seen through glass: lighter toward the top left, and the disc
    // edge fades out.
    float disc = 1.0 - smoothstep(radius - 0.02, radius, d);
    float shine = 0.25 * (1.0 - smoothstep(0.0, radius, length(v_texCoord0 - vec2(0.35))));
    gl_FragColor = vec4(color.rgb + shine, color.a * disc);
}
