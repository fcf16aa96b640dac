/*
 * Chains IFaceFilter instances so that a face passes only if every added filter, run in insertion
 * order, accepts it.
 */
package com.beldatec.faceapi.filter;

import android.util.Log;

import com.beldatec.faceapi.model.FaceInfo;

import java.util.ArrayList;
import java.util.List;

public class FaceFilterGroup implements IFaceFilter {

    private static final String TAG = FaceFilterGroup.class.getSimpleName();
    private static final boolean DEBUG = true;

    private List<IFaceFilter> mFaceFilters = new ArrayList<>();

    public void addFilter(IFaceFilter filter){
        // Null filters are logged and ignored, so the list never holds null.
        if(filter == null){
            Log.w(TAG, "addFilter filter is null !");
            return ;
        }
        mFaceFilters.add(filter);
    }

    public void removeFilter(IFaceFilter filter){
        if(filter == null){
            Log.w(TAG, "removeFilter filter is null !");
            return ;
        }
        mFaceFilters.remove(filter);
    }

    @Override
    public boolean onFilter(FaceInfo faceInfo, int width, int height) {
        // An empty group accepts every face.
        if(mFaceFilters == null || mFaceFilters.size() == 0){
            Log.w(TAG, "onFilter mFaceFilters is empty !");
            return true;
        }
        for(IFaceFilter filter : mFaceFilters){
            // Evaluation stops at the first filter that rejects the face, and later filters are
            // not called.
            if(!filter.onFilter(faceInfo, width, height)){
                return false;
            }
        }
        return true;
    }
}
