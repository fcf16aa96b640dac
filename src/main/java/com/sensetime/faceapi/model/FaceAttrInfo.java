package com.sensetime.faceapi.model;

/**
 * 人脸属性信息
 */
public class FaceAttrInfo {

    /**
     * 性别
     */
    public int sex;
    /**
     * 性别得分
     */
    public float sexScore;
    /**
     * 年龄
     */
    public int age;
    /**
     * 种族
     */
    public int race;
    /**
     * 是否佩戴眼镜
     */
    public boolean hasEyeGlass;
    /**
     * 戴眼镜得分
     */
    public float eyeGlassScore;
    /**
     * 是否戴太阳镜
     */
    public boolean hasSunGlass;
    /**
     * 戴太阳镜得分
     */
    public float sunGlassScore;
    /**
     * 是否有胡子
     */
    public boolean hasBeard;
    /**
     * 有胡子得分
     */
    public float beardScore;
    /**
     * 是否戴口罩
     */
    public boolean hasMask;
    /**
     * 戴口罩得分
     */
    public float maskScore;
    /**
     * 是否微笑
     */
    public boolean isSmile;
    /**
     * 微笑得分
     */
    public float smileScore;
    /**
     * 眼睛是否睁开
     */
    public boolean isEyeOpen;
    /**
     * 眼睛睁开得分
     */
    public float eyeOpenScore;
    /**
     * 是否张嘴
     */
    public boolean isMouthOpen;
    /**
     * 张嘴得分
     */
    public float mouthOpenScore;
    /**
     * 人脸表情分类
     */
    public int emotion;
    /**
     * 表情分类得分
     */
    public float emotionScore;
    /**
     * 吸引力指数
     */
    public int attractive;
}
