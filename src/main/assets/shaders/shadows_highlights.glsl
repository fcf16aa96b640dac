// Lifts (shadows > 0) or deepens the dark areas and brightens or recovers (highlights < 0) the
// bright ones, judged by the luminance of the smoothed image (smoothMap).
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D smoothMap;
uniform float shadows;
uniform float highlights;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float luminance = dot(texture2D(smoothMap, textureCoordinate).rgb, vec3(0.299, 0.587, 0.114));
    float shadowWeight = 1.0 - smoothstep(0.0, 0.5, luminance);
    float highlightWeight = smoothstep(0.5, 1.0, luminance);
    vec3 result = color.rgb + (shadows * shadowWeight + highlights * highlightWeight) * 0.5 * color.rgb;
    gl_FragColor = vec4(clamp(result, 0.0, 1.0), color.a);
}
