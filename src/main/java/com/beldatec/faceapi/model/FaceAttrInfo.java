package com.beldatec.faceapi.model;

/**
 * Plain holder for the face attributes; the meaning of each value is set by whoever fills it.
 */
public class FaceAttrInfo {

    //性别
    public int sex;
    //性别最大可能性分值
    public float sexScore;
    //种族
    public int race;
    //年龄
    public int age;
    //情绪
    public int emotion;
    //情绪最大可能性分值
    public float emotionScore;
    //微笑分值
    public float smileScore;
    //魅力
    public int attractive;
    //是否佩戴眼镜
    public boolean hasEyeGlass;
    //是否佩戴眼镜可能性分值
    public float eyeGlassScore;
    //是否佩戴太阳镜
    public boolean hasSunGlass;
    //是否佩戴太阳镜可能性分值
    public float sunGlassScore;
    //是否睁眼
    public boolean isEyeOpen;
    //睁眼分值
    public float eyeOpenScore;
    //张嘴
    public boolean isMouthOpen;
    //张嘴分值
    public float mouthOpenScore;
    //是否微笑
    public boolean isSmile;
    //是否有胡须
    public boolean hasBeard;
    //胡须分值
    public float beardScore;
    //是否戴口罩
    public boolean hasMask;
    //口罩分值
    public float maskScore;
}
