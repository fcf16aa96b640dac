package com.ixlalor.camera.ui

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component

/**
 * Class for viewfinder.
 */
interface Viewfinder : Component {

	/**
	 * Default bounds is an empty RectF, so readers get a zero-size rectangle rather than null
	 * before the preview output is laid out. The output target and orientation difference default
	 * to null, so callers must handle null until the viewfinder sets them. The extra 1 passed to
	 * those two keys is a flag whose meaning is not shown here.
	 */
	companion object {

		/**
		 * Property for bounds of camera preview output in viewfinder coordinate system.
		 */
		val PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS = PropertyKey("CameraPreviewOutputBounds", RectF::class.java, Viewfinder::class.java, RectF())

		/**
		 * Property for target to display camera output.
		 */
		val PROP_CAMERA_PREVIEW_OUTPUT_TARGET = PropertyKey("CameraPreviewOutputTarget", Any::class.java, Viewfinder::class.java, 1, null)

		/**
		 * Property for orientation difference between viewfinder and camera.
		 */
		val PROP_ORIENTATION_DIFF_FROM_CAMERA = PropertyKey("OrientationDiffFromCamera", Int::class.javaObjectType, Viewfinder::class.java, 1, null)
	}


	/**
	 * Get notified when next camera preview frame will be available next time.
	 * @param timeoutMillis Timeout.
	 * @param callback Callback to receive bitmap of camera preview.
	 * @return Handle of callback.
	 */
	@AccessOnDependencyThread
	fun captureCameraPreview(timeoutMillis: Long = -1, callback: (bitmap: Bitmap?) -> Unit): Handle?


	/**
	 * Convert point from preview coordinate system to screen coordinate system.
	 * @param previewX X position in preview coordinate system.
	 * @param previewY Y position in preview coordinate system.
	 * @param needBoundsCheck True to ensure the calculated point is within the bounds.
	 * @param result Point for receiving result.
	 * @return True if point is successfully converted to screen coordinate system.
	 */
	@AccessOnDependencyThread
	fun pointFromPreview(previewX: Float, previewY: Float, needBoundsCheck: Boolean, result: Point): Boolean


	/**
	 * Convert point from screen coordinate system to preview coordinate system.
	 * @param screenX X position in screen coordinate system.
	 * @param screenY Y position in screen coordinate system.
	 * @param needBoundsCheck True to ensure the calculated point is within the bounds.
	 * @param result PointF for receiving result.
	 * @return True if point is successfully converted to preview coordinate system.
	 */
	@AccessOnDependencyThread
	fun pointToPreview(screenX: Float, screenY: Float, needBoundsCheck: Boolean, result: PointF): Boolean


	/**
	 * Request to use SurfaceTexture object as target receiving camera output.
	 * @param flags Flags.
	 * @return Handle of request.
	 */
	@AccessOnDependencyThread
	fun requestSurfaceTextureOutput(flags: Int = 0): Handle
}
