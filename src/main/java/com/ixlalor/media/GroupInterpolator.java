package com.ixlalor.media;

/**
 * GroupInterpolator for combine (RGB) interpolator list
 */
public class GroupInterpolator implements ColorInterpolator
{
    // Private variables.
    private ColorInterpolator[] m_Interpolators;

    /**
     * Initialize GroupInterpolator instance.
     * @param interpolators interpolators list
     */
    public GroupInterpolator(ColorInterpolator[] interpolators)
    {
        // The array is stored as given, so later changes to its elements change the result.
        this.m_Interpolators = interpolators;
    }

    /**
     * Get multi-domain interpolation result based on given interpolators list.
     * @param input Input value.
     * @return Output value, or the input unchanged if there are no interpolators.
     */
    @Override
    public float getInterpolation(float input)
    {
        if(m_Interpolators == null|| m_Interpolators.length == 0)
            return input;

        for(int i =0; i<m_Interpolators.length;i++)
        {
            // Each interpolator takes the previous one's output as its input, so the array order
            // changes the result.
            input = m_Interpolators[i].getInterpolation(input);
        }
        return input;
    }
}
