// Local contrast: pushes each pixel away from the smoothed image (smoothMap) by clarity.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D smoothMap;
uniform float clarity;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 smoothed = texture2D(smoothMap, textureCoordinate).rgb;
    gl_FragColor = vec4(clamp(color.rgb + (color.rgb - smoothed) * clarity, 0.0, 1.0), color.a);
}
