// Maps each colour through a 3D lookup table stored as lutSize blue slices side by side
// (lutSize * lutSize wide, lutSize high), mixed with the input by intensity times the mask.
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D lut;
uniform sampler2D mask;
uniform float lutSize;
uniform float intensity;
uniform float useMask;

vec3 lookup(vec3 color) {
    float last = lutSize - 1.0;
    float blue = color.b * last;
    float slice0 = floor(blue);
    float slice1 = min(slice0 + 1.0, last);
    float x = color.r * last + 0.5;
    float y = (color.g * last + 0.5) / lutSize;
    vec3 c0 = texture2D(lut, vec2((slice0 * lutSize + x) / (lutSize * lutSize), y)).rgb;
    vec3 c1 = texture2D(lut, vec2((slice1 * lutSize + x) / (lutSize * lutSize), y)).rgb;
    return mix(c0, c1, blue - slice0);
}

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    float amount = intensity;
    if (useMask > 0.5) {
        amount *= texture2D(mask, textureCoordinate).r;
    }
    if (amount > 0.0) {
        color.rgb = mix(color.rgb, lookup(color.rgb), amount);
    }
    gl_FragColor = color;
}
