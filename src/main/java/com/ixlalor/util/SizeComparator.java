package com.ixlalor.util;

import android.util.Size;

import java.util.Comparator;

/**
 * Size compartor.
 */
public class SizeComparator implements Comparator<Size> 
{
	/**
	 * Default instance.
	 */
	public static final SizeComparator DEFAULT = new SizeComparator();
	
	
	/**
	 * Compare two Size objects.
	 * 
	 * @param lhs Left hand size.
	 * @param rhs Right hand size.
	 * @return Comparing result.
	 */
	@Override
	public int compare(Size lhs, Size rhs) 
    {
    	// A null size counts as area 0, so it sorts with empty sizes.
    	int lSize = (lhs != null ? lhs.getWidth() * lhs.getHeight() : 0);
    	int rSize = (rhs != null ? rhs.getWidth() * rhs.getHeight() : 0);
    	// Subtracting can overflow once the areas differ by more than Integer.MAX_VALUE. The
    	// products above can also overflow for very large sizes.
    	return (lSize - rSize);
    }
}
