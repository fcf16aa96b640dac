// Shifts some horizontal bands sideways and splits red and blue apart, both picked by seed.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform float seed;

float random(float n) {
    return fract(sin(n) * 43758.5453);
}

void main() {
    float band = floor(textureCoordinate.y * 24.0);
    float shift = random(band + seed) > 0.85 ? (random(band * 7.0 + seed) - 0.5) * 0.06 : 0.0;
    float split = 0.004 + 0.006 * random(seed);
    vec2 coordinate = vec2(textureCoordinate.x + shift, textureCoordinate.y);
    vec4 color = texture2D(inputImageTexture, coordinate);
    color.r = texture2D(inputImageTexture, coordinate + vec2(split, 0.0)).r;
    color.b = texture2D(inputImageTexture, coordinate - vec2(split, 0.0)).b;
    gl_FragColor = color;
}
