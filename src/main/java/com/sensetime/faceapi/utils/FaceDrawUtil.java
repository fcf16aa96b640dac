/*
 * Draws detected faces onto a Canvas with the caller's Paint. The array method hands each face to
 * drawFace, which draws the face rectangle first and then each landmark point.
 */
package com.sensetime.faceapi.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.beldatec.faceapi.model.FaceInfo;

public class FaceDrawUtil {

	public static final String TAG = "FaceDrawUtil";
	public static final boolean DEBUG = true;

	public static void drawFaces(Canvas canvas, FaceInfo[] faces, Paint pen) {
		// A null array is skipped with a warning. Null entries are then caught one by one in
		// drawFace.
		if (canvas == null || faces == null) {
			Log.w(TAG, "drawFaces canvas or faces is null !");
			return;
		}
		for (FaceInfo faceInfo : faces) {
			drawFace(canvas, faceInfo, pen);
		}
	}

	public static void drawFace(Canvas canvas, FaceInfo faceInfo, Paint pen) {
		if (canvas == null || faceInfo == null) {
			Log.w(TAG, "drawFace canvas or faces is null !");
			return;
		}
		drawFaceRect(canvas, faceInfo.faceRect, pen);
		drawPoints(canvas, faceInfo.facePoints, pen);
	}

	public static void drawFaceRect(Canvas canvas, Rect rect, Paint pen) {
		if (canvas != null) {
			canvas.drawRect(rect, pen);
		}
	}

	/**
	 * Each point is drawn as a single dot at its x and y with the given pen.
	 */
	public static void drawPoints(Canvas canvas, PointF[] points, Paint pen) {
		if (canvas != null) {
			for (PointF p : points) {
				canvas.drawPoint(p.x, p.y, pen);
			}
		}
	}

}
