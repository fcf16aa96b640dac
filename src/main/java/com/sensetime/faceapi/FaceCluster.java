/*
 * Groups face feature vectors into clusters through a native cluster handle that is created from a
 * model path and destroyed in releaseHandle. Callers pass the features with an int array of the
 * same length, which the native call fills with group ids. The list overload then copies those ids
 * onto each IFaceFeatureInfo. getBestCover asks the handle for representative members of one
 * cluster and throws on any non-zero status.
 */
package com.sensetime.faceapi;

import com.beldatec.faceapi.FaceHandleBase;
import com.beldatec.faceapi.FaceLibrary;
import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.beldatec.faceapi.model.ResultCode;

import java.util.List;

public class FaceCluster extends FaceHandleBase {
    private static final String TAG = "FaceCluster";
    private static final boolean DEBUG = true;

    public FaceCluster(String strModelPath) {
        init(strModelPath);
    }

    private void init(String strModelPath) {
        mCvFaceHandle = FaceLibrary.cvFaceCreateCluster(strModelPath);
    }

    /**
     * 聚类
     * @param arrFeatureInfo 特征信息
     * @return 结果码
     */
    public int faceCluste(List<IFaceFeatureInfo> arrFeatureInfo,int[] baseGroup) {

        // This check runs before any native call, so three features need a baseGroup of length 3.
        if (baseGroup == null
                || arrFeatureInfo == null
                || baseGroup.length != arrFeatureInfo.size()) {
            throw new RuntimeException("group  Illegal param !!!");
        }

        //转换
        final int iCount = arrFeatureInfo.size();
        byte[][] arrFeature = new byte[iCount][];

        for (int iLoop = 0; iLoop < iCount; iLoop++) {
            arrFeature[iLoop] = arrFeatureInfo.get(iLoop).getFeature();
        }
        FaceLibrary.cvFaceCluster(mCvFaceHandle,arrFeature,baseGroup,mResultCode);

        // Group ids are copied only on success; on any other code the feature objects keep their
        // old ids and the code is still returned.
        if(ResultCode.OK.getValue() == mResultCode[0]){
            for (int iLoop = 0; iLoop < iCount; iLoop++) {
                arrFeatureInfo.get(iLoop).setGroupId(baseGroup[iLoop]);
            }
        }

        return mResultCode[0];
    }

    /**
     * 聚类
     * @param arrFeature 特征
     * @return 结果码
     */
    public int faceCluste(byte[][] arrFeature,int[] baseGroup) {

        if (baseGroup == null || arrFeature == null || baseGroup.length != arrFeature.length) {
            throw new RuntimeException("group  Illegal param !!!");
        }
        FaceLibrary.cvFaceCluster(mCvFaceHandle,arrFeature,baseGroup,mResultCode);
        return mResultCode[0];
    }

    /**
     * 查找代表脸
     * 内部如果遇到失败会抛出异常
     * @param iClusterIndex 聚类编号
     * @return 结果
     */
    public int getBestCover(int iClusterIndex){
        // Requests one representative and returns it; the value is -1 if the native call wrote
        // nothing into the slot.
        return getBestCover(iClusterIndex,1)[0];
    }

    /**
     * 查找代表脸
     * 内部如果遇到失败会抛出异常
     * @param iClusterIndex 聚类编号
     * @param iCount 需要的数量
     * @return 结果数组
     */
    public int[] getBestCover(int iClusterIndex,int iCount){

        // Cluster indexes must be positive, so index 0 is rejected here.
        if (iCount <= 0 || iClusterIndex <= 0) {
            throw new RuntimeException("getBestCover  Illegal param !!!");
        }

        // Each slot is preset to -1, so any slot the native call leaves unwritten reads as -1. For
        // example, if 3 are requested and only 2 are filled, arrResult[2] stays -1.
        int[] arrResult = new int[iCount];
        for (int iLoop = 0;iLoop < iCount;iLoop++){
            arrResult[iLoop] = -1;
        }
        FaceLibrary.getRepresentative(mCvFaceHandle,iClusterIndex,iCount,arrResult,mResultCode);

        if(mResultCode[0] != 0){
            throw new RuntimeException("getBestCover result code : " + mResultCode[0]);
        }

       return arrResult;
    }

    @Override
    protected void releaseHandle() {
        FaceLibrary.cvFaceDestroyCluster(mCvFaceHandle);
    }

}
