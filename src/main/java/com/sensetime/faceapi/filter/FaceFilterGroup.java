/*
 * Chains several face filters into a single filter. A face passes only if every added filter
 * accepts it, and filters are asked in the order they were added.
 */
package com.sensetime.faceapi.filter;

import android.util.Log;

import com.beldatec.faceapi.model.FaceInfo;

import java.util.ArrayList;
import java.util.List;

public class FaceFilterGroup implements IFaceFilter {

	private static final String TAG = "FaceFilterGroup";
	private static final boolean DEBUG = true;

	private List<IFaceFilter> mFaceFilters = new ArrayList<IFaceFilter>();

	public void addFilter(IFaceFilter filter) {
		if (filter == null) {
			Log.w(TAG, "addFilter filter is null !");
		} else {
			mFaceFilters.add(filter);
		}
	}

	public void removeFilter(IFaceFilter filter) {
		if (filter == null) {
			Log.w(TAG, "removeFilter filter is null !");
		} else {
			mFaceFilters.remove(filter);
		}
	}

	@Override
	public boolean onFilter(FaceInfo faceInfo, int imgWidth, int imgHeight) {
		// With no filters added, every face is accepted.
		if (mFaceFilters == null || mFaceFilters.size() == 0) {
			Log.w(TAG, "onFilter mFaceFilters is empty !");
			return true;
		}
		for (IFaceFilter faceFilter : mFaceFilters) {
			// Stops at the first rejecting filter, so any later filters are not called for that
			// face.
			if (faceFilter.onFilter(faceInfo, imgWidth, imgHeight) == false) {
				return false;
			}
		}
		return true;
	}

}
