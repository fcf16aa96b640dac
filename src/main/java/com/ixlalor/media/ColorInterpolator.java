package com.ixlalor.media;

/**
 * Interpolator which maps an input color value (such as a channel level) to an output value.
 */
public interface ColorInterpolator
{
    /**
     * Get interpolated value.
     * @param input Input value.
     * @return Output value.
     */
    float getInterpolation(float input);
}
