// Adds the blurred bright parts of the image (blurTex) over it.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D blurTex;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 blurred = texture2D(blurTex, textureCoordinate).rgb;
    vec3 glow = max(blurred - vec3(0.6), vec3(0.0)) / 0.4;
    gl_FragColor = vec4(min(color.rgb + glow * 0.5, vec3(1.0)), color.a);
}
