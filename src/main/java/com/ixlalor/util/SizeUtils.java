package com.ixlalor.util;

import android.graphics.Rect;
import android.util.Size;
import android.util.SizeF;

import com.ixlalor.base.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for sizes: fitting a ratio into bounds and parsing size lists.
 */
public final class SizeUtils
{
	// Tag for log.
	private static final String TAG = "SizeUtils";
	
	
	// Constructor.
	private SizeUtils()
	{}
	
	
	// Scale to fit (width x height) inside (maxWidth x maxHeight) keeping the ratio, or 0 if invalid.
	private static float getStretchedScale(float width, float height, float maxWidth, float maxHeight, boolean downOnly)
	{
		// The negated comparisons also reject NaN, since any comparison with NaN is false; a
		// return of 0 tells callers the input was invalid.
		if (!(width > 0) || !(height > 0) || !(maxWidth > 0) || !(maxHeight > 0))
			return 0;
		// The smaller ratio makes both sides fit. For example, 4000x3000 into 1920x1080 gives
		// min(0.48, 0.36) = 0.36, so the result is 1440x1080.
		float scale = Math.min(maxWidth / width, maxHeight / height);
		// This keeps a source that already fits from being enlarged: 800x600 in 1920x1080 stays
		// 800x600.
		if (downOnly && scale > 1)
			scale = 1;
		return scale;
	}
	
	
	/**
	 * Get the largest size with ratio (width : height) which fits in (maxWidth x maxHeight).
	 * @param width Width of ratio.
	 * @param height Height of ratio.
	 * @param maxWidth Maximum width.
	 * @param maxHeight Maximum height.
	 * @param downOnly True to keep (width x height) when it already fits.
	 * @return Size, empty if any of the sizes is invalid.
	 */
	public static Size getRatioStretchedSize(int width, int height, int maxWidth, int maxHeight, boolean downOnly)
	{
		MutableSize result = new MutableSize();
		getRatioStretchedSize(width, height, maxWidth, maxHeight, downOnly, result);
		return result.toSize();
	}
	
	
	/**
	 * Get the largest size with ratio (width : height) which fits in (maxWidth x maxHeight).
	 * @param width Width of ratio.
	 * @param height Height of ratio.
	 * @param maxWidth Maximum width.
	 * @param maxHeight Maximum height.
	 * @param downOnly True to keep (width x height) when it already fits.
	 * @param result Size to receive result, set to 0x0 if any of the sizes is invalid.
	 */
	public static void getRatioStretchedSize(int width, int height, int maxWidth, int maxHeight, boolean downOnly, MutableSize result)
	{
		float scale = getStretchedScale(width, height, maxWidth, maxHeight, downOnly);
		// A scale of 0 means some input was not positive.
		if (scale <= 0)
		{
			result.set(0, 0);
			return;
		}
		// The side that sets the scale lands on its maximum. Math.min keeps float rounding on
		// either side from going one pixel past the bound.
		result.set(Math.min(maxWidth, Math.round(width * scale)), Math.min(maxHeight, Math.round(height * scale)));
	}
	
	
	/**
	 * Get the largest size with ratio (width : height) which fits in (maxWidth x maxHeight).
	 * @param width Width of ratio.
	 * @param height Height of ratio.
	 * @param maxWidth Maximum width.
	 * @param maxHeight Maximum height.
	 * @param downOnly True to keep (width x height) when it already fits.
	 * @param result Size to receive result, set to 0x0 if any of the sizes is invalid.
	 */
	public static void getRatioStretchedSize(int width, int height, float maxWidth, float maxHeight, boolean downOnly, MutableSizeF result)
	{
		// There is no separate check here, because invalid input gives scale 0 and so a 0x0
		// result.
		float scale = getStretchedScale(width, height, maxWidth, maxHeight, downOnly);
		result.setWidth(width * scale);
		result.setHeight(height * scale);
	}
	
	
	/**
	 * Get the smallest size with ratio (width : height) which covers (minWidth x minHeight).
	 * @param width Width of ratio.
	 * @param height Height of ratio.
	 * @param minWidth Width to cover.
	 * @param minHeight Height to cover.
	 * @param downOnly True to keep (width x height) when it already covers.
	 * @return Size, empty if any of the sizes is invalid.
	 */
	public static SizeF getRatioCenterCroppedSize(int width, int height, int minWidth, int minHeight, boolean downOnly)
	{
		if (width <= 0 || height <= 0 || minWidth <= 0 || minHeight <= 0)
			return new SizeF(0, 0);
		// The larger ratio makes both sides cover the target. For example, 4000x3000 over
		// 1920x1080 gives max(0.48, 0.36) = 0.48, so the result is 1920x1440.
		float scale = Math.max((float)minWidth / width, (float)minHeight / height);
		if (downOnly && scale > 1)
			scale = 1;
		return new SizeF(width * scale, height * scale);
	}
	
	
	/**
	 * Get the largest bounds with ratio (width : height) centered in given bounds.
	 * @param width Width of ratio.
	 * @param height Height of ratio.
	 * @param bounds Bounds to fit in.
	 * @param downOnly True to keep (width x height) when it already fits.
	 * @return Bounds, empty if any of the sizes is invalid.
	 */
	public static Rect getRatioStretchedBounds(int width, int height, Rect bounds, boolean downOnly)
	{
		Rect result = new Rect();
		getRatioStretchedBounds(width, height, bounds, downOnly, result);
		return result;
	}
	
	
	/**
	 * Get the largest bounds with ratio (width : height) centered in given bounds.
	 * @param width Width of ratio.
	 * @param height Height of ratio.
	 * @param bounds Bounds to fit in.
	 * @param downOnly True to keep (width x height) when it already fits.
	 * @param result Rectangle to receive bounds, set empty on failure.
	 * @return True if bounds calculated.
	 */
	public static boolean getRatioStretchedBounds(int width, int height, Rect bounds, boolean downOnly, Rect result)
	{
		MutableSize size = new MutableSize();
		// Empty bounds give an empty size, which is reported as failure.
		getRatioStretchedSize(width, height, bounds.width(), bounds.height(), downOnly, size);
		if (size.isEmpty())
		{
			result.setEmpty();
			return false;
		}
		// Integer division puts an odd leftover pixel on the right or bottom. For example, 1440 in
		// 1920 gives left = bounds.left + 240.
		int left = bounds.left + (bounds.width() - size.getWidth()) / 2;
		int top = bounds.top + (bounds.height() - size.getHeight()) / 2;
		result.set(left, top, left + size.getWidth(), top + size.getHeight());
		return true;
	}
	
	
	/**
	 * Parse list of sizes such as "4000x3000,3000x3000"; entries are separated by any character other than digits and 'x'.
	 * @param sizesString String of sizes.
	 * @return List of sizes, entries which can't be parsed are skipped.
	 */
	public static List<Size> stringToSizeList(String sizesString)
	{
		List<Size> result = new ArrayList<>();
		if (sizesString == null)
			return result;
		// Each run of characters other than digits, 'x' and 'X' is one separator, so "4000x3000,
		// 3000x3000" yields two entries. A leading separator yields an empty first entry.
		for (String sizeString : sizesString.split("[^0-9xX]+"))
		{
			if (sizeString.isEmpty())
				continue;
			try
			{
				// Lowercased so that "4000X3000" parses the same as "4000x3000".
				result.add(Size.parseSize(sizeString.toLowerCase()));
			}
			catch (NumberFormatException ex)
			{
				// Entries such as "x300" or "4000" end up here and are skipped.
				Log.w(TAG, "stringToSizeList() - Invalid size : " + sizeString);
			}
		}
		return result;
	}
}
