// Blends texture a toward texture b by the red channel of texture I.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D a;
uniform sampler2D b;
uniform sampler2D I;

void main() {
    gl_FragColor = mix(texture2D(a, textureCoordinate), texture2D(b, textureCoordinate), texture2D(I, textureCoordinate).r);
}
