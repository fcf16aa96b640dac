// Mixes the input toward fill_color by fill_blend times the colour's alpha.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec4 fill_color;
uniform float fill_blend;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    gl_FragColor = vec4(mix(color.rgb, fill_color.rgb, fill_blend * fill_color.a), color.a);
}
