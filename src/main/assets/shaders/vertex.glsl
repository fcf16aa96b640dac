// Default vertex shader of the renderer's filters: the quad through the filter's view matrix.
attribute vec4 position;
attribute vec2 inputTextureCoordinate;
uniform mat4 matrix;
varying vec2 textureCoordinate;

void main() {
    gl_Position = matrix * position;
    textureCoordinate = inputTextureCoordinate;
}
