/*
 * Groups face feature vectors with a native clustering handle and then asks it for the
 * representative members of a group. faceCluste sends feature byte arrays to the native call,
 * which fills a caller-supplied groupID array with one id per feature. The list overload also
 * copies those ids back into each IFaceFeatureInfo. getBestCover queries the same handle for a
 * group's top members.
 */
package com.beldatec.faceapi;

import com.beldatec.faceapi.model.IFaceFeatureInfo;
import com.beldatec.faceapi.model.ResultCode;

import java.util.List;

public class FaceCluster extends FaceHandleBase {

    private static final String TAG = "FaceCluster";
    private static final boolean DEBUG = true;

    public FaceCluster(String modelPath) {
        init(modelPath);
    }

    private void init(String modelPath) {
        mCvFaceHandle = FaceLibrary.cvFaceCreateCluster(modelPath);
    }


    /**
     * groupID must be non-null and exactly as long as the list; the native call writes one group
     * id per feature into it.
     */
    public int faceCluste(List<IFaceFeatureInfo> list, int[] groupID) {
        if (groupID == null || list == null ||groupID.length != list.size()) {
            throw new RuntimeException("group  Illegal param !!!");
        }
        byte[][] features = new byte[list.size()][];
        for (int cnt = 0; cnt < list.size(); cnt++) {
            features[cnt] = list.get(cnt).getFeature();
        }
        FaceLibrary.cvFaceCluster(mCvFaceHandle,features,groupID,mResultCode);
        // Group ids are copied into the list only on success; on failure the list keeps its old
        // ids and the error code is returned, not thrown.
        if (ResultCode.OK.getValue() == mResultCode[0]) {
            for (int cnt = 0; cnt < list.size(); cnt++) {
                 list.get(cnt).setGroupId(groupID[cnt]);
            }
        }
        return mResultCode[0];
    }

    public int faceCluste(byte[][] features, int[] groupID) {
        if (groupID == null || features == null ||groupID.length != features.length) {
            throw new RuntimeException("group  Illegal param !!!");
        }
        FaceLibrary.cvFaceCluster(mCvFaceHandle,features,groupID,mResultCode);
        return mResultCode[0];
    }

    public int getBestCover(int groupId) {
        // Asks for a single representative, so this returns element 0 of a one-slot array.
        return getBestCover(groupId,1)[0];
    }

    public int[] getBestCover(int groupId,int topNum) {
        // Both arguments must be positive; for example groupId 0 or topNum 0 throws before the
        // native call.
        if ( topNum <=0 || groupId <=0
                ) {
            throw new RuntimeException("getBestCover  Illegal param !!!");
        }
        int[] results = new int[topNum];
       // Slots the native call leaves unfilled keep -1, so callers can tell when a group has fewer
       // than topNum members.
       for (int cnt =0 ;cnt < topNum;cnt++){
           results[cnt] = -1;
       }
      FaceLibrary.getRepresentative(mCvFaceHandle,groupId,topNum, results,mResultCode);
        // Unlike faceCluste, a nonzero status here throws instead of being returned.
        if (mResultCode[0] != 0) {
            throw new RuntimeException("getBestCover result code : " + mResultCode[0]);
        }
        return results;
    }

    @Override
    protected void releaseHandle() {
        FaceLibrary.cvFaceDestroyCluster(mCvFaceHandle);
    }
}
