package com.ixlalor.util;

import android.util.Size;

/**
 * Aspect ratio of an image, a screen or a resolution, compared in landscape (longer side over shorter side).
 */
public enum AspectRatio
{
	/**
	 * Ratio which matches none of the known ones.
	 */
	UNKNOWN(0, 0),
	/**
	 * 1:1.
	 */
	RATIO_1x1(1, 1),
	/**
	 * 4:3.
	 */
	RATIO_4x3(4, 3),
	/**
	 * 16:9.
	 */
	RATIO_16x9(16, 9),
	/**
	 * 2:1 (18:9).
	 */
	RATIO_2x1(2, 1),
	/**
	 * 11:5 (19.8:9).
	 */
	RATIO_11x5(11, 5),
	/**
	 * 21:9.
	 */
	RATIO_21x9(21, 9);
	
	
	/**
	 * Default accuracy to match a ratio, as difference of landscape ratios.
	 */
	public static final float DEFAULT_ACCURACY = 0.01f;
	
	
	/**
	 * Ratio in landscape (longer side over shorter side), 0 for {@link #UNKNOWN}.
	 */
	public final float landscapeRatio;
	
	
	// Constructor.
	AspectRatio(int longSide, int shortSide)
	{
		// UNKNOWN has short side 0, and 0 is used instead of dividing by zero, which would give
		// NaN.
		this.landscapeRatio = (shortSide > 0 ? ((float)longSide / shortSide) : 0);
	}
	
	
	/**
	 * Get aspect ratio of given size.
	 * @param width Width.
	 * @param height Height.
	 * @return Aspect ratio, or {@link #UNKNOWN} if it matches none.
	 */
	public static AspectRatio get(float width, float height)
	{
		return get(width, height, DEFAULT_ACCURACY);
	}
	
	
	/**
	 * Get aspect ratio of given size.
	 * @param width Width.
	 * @param height Height.
	 * @param accuracy Largest difference of landscape ratios to accept a match.
	 * @return Aspect ratio closest to the size within accuracy, or {@link #UNKNOWN} if it matches none.
	 */
	public static AspectRatio get(float width, float height, float accuracy)
	{
		// check size
		if (!(width > 0) || !(height > 0) || Float.isInfinite(width) || Float.isInfinite(height))
			return UNKNOWN;
		
		// find closest ratio
		float ratio = Math.max(width, height) / Math.min(width, height);
		AspectRatio result = UNKNOWN;
		float minDiff = Float.MAX_VALUE;
		for (AspectRatio aspectRatio : values())
		{
			// The ratio is always at least 1, so UNKNOWN's 0 could match only with an accuracy of
			// 1 or more. Skipping it keeps it as the no-match result only.
			if (aspectRatio == UNKNOWN)
				continue;
			// The ratio is landscape, so 1080x1920 gives 1.7778, which is within 0.01 of 16:9.
			float diff = Math.abs(aspectRatio.landscapeRatio - ratio);
			// The strict < keeps the earlier entry on a tie. With a wide accuracy the closest
			// ratio wins, e.g. 2.1 picks 2:1 (2.0) over 11:5 (2.2) only if it is nearer.
			if (diff <= accuracy && diff < minDiff)
			{
				minDiff = diff;
				result = aspectRatio;
			}
		}
		return result;
	}
	
	
	/**
	 * Get aspect ratio of given size.
	 * @param width Width.
	 * @param height Height.
	 * @return Aspect ratio, or {@link #UNKNOWN} if it matches none.
	 */
	public static AspectRatio get(int width, int height)
	{
		// Ints above 2^24 lose precision as floats, but that error is far below the accuracy.
		return get((float)width, (float)height, DEFAULT_ACCURACY);
	}
	
	
	/**
	 * Get aspect ratio of given size.
	 * @param width Width.
	 * @param height Height.
	 * @param accuracy Largest difference of landscape ratios to accept a match.
	 * @return Aspect ratio, or {@link #UNKNOWN} if it matches none.
	 */
	public static AspectRatio get(int width, int height, float accuracy)
	{
		return get((float)width, (float)height, accuracy);
	}
	
	
	/**
	 * Get aspect ratio of given size.
	 * @param size Size.
	 * @return Aspect ratio, or {@link #UNKNOWN} if size is null or matches none.
	 */
	public static AspectRatio get(Size size)
	{
		if (size == null)
			return UNKNOWN;
		return get(size.getWidth(), size.getHeight());
	}
}
