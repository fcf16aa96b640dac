// Stand-in for the SenseTime face SDK's face record (com.beldatec.faceapi.model.FaceInfo), whose
// native library does not ship with the app.
package com.beldatec.faceapi.model;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * One detected face.
 */
public class FaceInfo {
    /**
     * Bounds of the face in image pixels.
     */
    public Rect faceRect;
    /**
     * Landmark points of the face in image pixels.
     */
    public PointF[] facePoints;
    /**
     * Detection confidence.
     */
    public float score;
    /**
     * Yaw of the face in degrees.
     */
    public float yaw;
    /**
     * Pitch of the face in degrees.
     */
    public float pitch;
}
