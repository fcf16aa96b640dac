// Vertex shader of the geometry-correcting filters: the quad through viewMatrix, its texture
// coordinates bent by lens distortion (distortion_amount, over the aspect-corrected radius) and
// keystone (distortion_horizontal, distortion_vertical).
attribute vec4 position;
attribute vec2 inputTextureCoordinate;
uniform mat4 viewMatrix;
uniform float distortion_amount;
uniform float distortion_horizontal;
uniform float distortion_vertical;
uniform vec2 imgSize;
varying vec2 textureCoordinate;

void main() {
    gl_Position = viewMatrix * position;
    vec2 centered = inputTextureCoordinate - 0.5;
    vec2 normalized = centered * imgSize / max(max(imgSize.x, imgSize.y), 1.0);
    centered *= 1.0 + distortion_amount * dot(normalized, normalized);
    centered.x *= 1.0 + distortion_vertical * centered.y;
    centered.y *= 1.0 + distortion_horizontal * centered.x;
    textureCoordinate = centered + 0.5;
}
