package com.beldatec.faceapi.filter;

import com.beldatec.faceapi.model.FaceInfo;

/**
 * 人脸过滤器
 *
 */
public interface IFaceFilter {

    /**
     * 过滤人脸
     *
     * @param faceInfo 人脸数据
     * @param width 图片/视频帧 宽度
     * @param height 图片/视频帧 高度
     *
     * @return true 通过过滤，false 过滤
     */
    boolean onFilter(FaceInfo faceInfo, int width, int height);
}
