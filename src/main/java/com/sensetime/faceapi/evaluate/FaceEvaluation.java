/*
 * Scores the quality of a detected face as a weighted sum of six terms: the detection score
 * (0.25), yaw and pitch (0.15 each), face size relative to the image (0.1), face count (0.2
 * divided by faceCount), and the caller's brightness value (0.15).
 */
package com.sensetime.faceapi.evaluate;

import com.beldatec.faceapi.model.FaceInfo;

/**
 * 人脸质量评估工具，通过人脸信息,如 人脸框，姿态
 */
public class FaceEvaluation {
	private static final String TAG = "FaceEvaluation";
	private static final boolean DEBUG = true;

	public static float getFaceQuality(FaceInfo faceInfo, int imgW, int imgH, int faceCount, float avgApartBright){
		float result = 0, boxQuality = 0;
		double score = 0, pitchQuality = 0, yawQuality = 0;
		score = faceInfo.score * 0.25f;
		yawQuality = 1 - Math.abs(Math.sin((Math.PI*faceInfo.yaw/180)));
		//比重为0.15
		yawQuality = yawQuality * 0.15f;
		pitchQuality =  1 - Math.abs(Math.sin((Math.PI*faceInfo.pitch/180)));
		//比重为0.15
		pitchQuality = pitchQuality * 0.15f;
		int face_box_w = faceInfo.faceRect.width();
		int face_box_h = faceInfo.faceRect.height();
		boxQuality = Math.max((float)face_box_w/imgW, (float)face_box_h/imgH);
		if(boxQuality > 0.33f){
			boxQuality = 1;
		}else if(boxQuality < 0.08f){
			boxQuality = 0;
		}else{
			// Maps box ratios from 0.08 to 0.33 linearly to 0 to 1. For example, a ratio of 0.2
			// gives (0.2-0.08)*4 = 0.48.
			boxQuality = (boxQuality-0.08f)*4;
		}
		//人脸框占比比重为0.1，人脸数比重为0.2，亮度评估比重为0.15
		result = (float) (score + yawQuality + pitchQuality) + 0.1f * boxQuality + 0.2f / faceCount
				+ 0.15f * avgApartBright;
		return result;
	}
}
