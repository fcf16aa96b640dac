// Gaussian blur along the three offsets in delta (both sides of the centre), mixed with the
// input by blur.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform vec2 delta[3];
uniform float blur;

void main() {
    vec4 center = texture2D(inputImageTexture, textureCoordinate);
    vec4 sum = center * 0.227027;
    sum += (texture2D(inputImageTexture, textureCoordinate + delta[0]) + texture2D(inputImageTexture, textureCoordinate - delta[0])) * 0.1945946;
    sum += (texture2D(inputImageTexture, textureCoordinate + delta[1]) + texture2D(inputImageTexture, textureCoordinate - delta[1])) * 0.1216216;
    sum += (texture2D(inputImageTexture, textureCoordinate + delta[2]) + texture2D(inputImageTexture, textureCoordinate - delta[2])) * 0.054054;
    gl_FragColor = mix(center, sum / 0.967567, blur);
}
