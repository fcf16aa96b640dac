/*
 * Exposes stored feature bytes alongside a group id callers can reassign.
 */
package com.beldatec.faceapi.model;

/**
 *
 * 特征值接口
 */
public interface IFaceFeatureInfo {
    byte[] getFeature();
    int getGroupId();
    void setGroupId(int groupId);
}
