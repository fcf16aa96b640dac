/*
 * Combines detection score, head yaw and pitch, face size relative to the frame, frame count and
 * processing time into one weighted quality value.
 */
package com.beldatec.faceapi.evaluate;

import com.beldatec.faceapi.model.FaceInfo;

/**
 * 人脸质量评估
 */
public class FaceEvaluation {

    private static final String TAG = FaceEvaluation.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * 人脸质量
     * @param faceInfo 人脸数据
     * @param frameWidth 视频帧/图片宽度
     * @param frameHeight 视频帧/图片高度
     * @param previewNum 有效帧数量
     * @param processTime 评估人脸处理时间
     * @return 质量分值
     */
    public static float getFaceQuality(FaceInfo faceInfo, int frameWidth, int frameHeight, int previewNum, float processTime) {
        float quality = 0;

        //  人脸离屏幕距离 (占屏幕比例）
        float widthWeight = (float) faceInfo.faceRect.width() / frameWidth;
        float heightWeight = (float) faceInfo.faceRect.height() / frameHeight;
        // Whichever side fills more of the frame decides the distance.
        float distance = Math.max(widthWeight, heightWeight);

        float distanceScore;
        if (distance > 0.33f) {
            distanceScore = 1;
        } else if (distance < 0.08f) {
            distanceScore = 0;
        } else {
            // The ramp meets both clamps, with 0.08 giving 0 and 0.33 giving 1; a 200-pixel face
            // in an 800-pixel frame gives (0.25 - 0.08) * 4 = 0.68.
            distanceScore = (distance - 0.08f) * 4f;
        }

        // 分数
        float score = faceInfo.score * 0.25f;
        // 水平角度
        double yawScore = (1.0 - Math.abs(Math.sin(faceInfo.yaw * Math.PI / 180.0))) * 0.15f;
        // 俯仰角度
        double pitchScore = (1.0 - Math.abs(Math.sin(faceInfo.pitch * Math.PI / 180.0))) * 0.15f;
        // 距离
        float distScore = distanceScore * 0.10f;
        // 输入帧
        float previewScore = 0.2f / previewNum;
        // 时间
        float timeScore = 0.15f * processTime;
        // The weights are 0.25 for score, 0.15 for yaw, 0.15 for pitch and 0.10 for distance; the
        // frame and time terms are unbounded, so quality can exceed 1.
        quality = (float) (score + yawScore + pitchScore) + distScore + previewScore + timeScore;

        return quality;
    }
}
