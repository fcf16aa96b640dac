/*
 * Rejects unsuitable faces: onFilter returns false to drop a face.
 */
package com.sensetime.faceapi.filter;

import com.beldatec.faceapi.model.FaceInfo;

/**
 * 人脸过滤接口 ，过滤不符合的人脸
 * 
 * onFilter方法返回false表示过滤掉该人脸
 */
public interface IFaceFilter {
	
	public boolean onFilter(FaceInfo faceInfo, int imgWidth, int imgHeight);

}
