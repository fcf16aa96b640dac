package com.ixlalor.camera.next.hardware

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.json.JSONException
import org.json.JSONObject
import java.io.FileNotFoundException

/**
 * Camera builder.
 */
interface CameraBuilder {

	/**
	 * Flags are bit masks, meant to be combined with other creating flags.
	 */
	companion object {
		/** Flag indicating not using cache of camera information.  */
		const val FLAG_NO_CACHE = 0x1
	}


	/**
	 * Create camera object.
	 * @param context Context.
	 * @param cameraManager Camera manager.
	 * @param cameraInfo Camera information.
	 * @param flags Creating flags.
	 * @return Created camera.
	 */
	fun createCamera(context : Context, cameraManager : CameraManager, cameraInfo : CameraInfo, flags : Int = 0) : Camera?


	/**
	 * Create camera information.
	 * @param context Context.
	 * @param cameraManager Camera manager.
	 * @param rawId Raw camera ID of camera module.
	 * @param characteristics Camera characteristics.
	 * @param flags Creating flags.
	 * @return Created camera information.
	 */
	@Throws(PackageManager.NameNotFoundException::class, FileNotFoundException::class)
	fun createCameraInfo(context : Context, cameraManager : CameraManager, rawId : String,
						 characteristics : CameraCharacteristics, flags : Int = 0) : CameraInfo?


	/**
	 * Get raw camera ID from camera ID.
	 * @param id Camera ID.
	 * @return Raw camera ID, or Null if extracting was failed.
	 */
	fun extractRawId(id : String) : String?


	/**
	 * Load camera information from JSON container.
	 * @param context Context.
	 * @param cameraManager Camera manager.
	 * @param container JSON object.
	 * @return Loaded camera descriptor, or null if loading failed.
	 */
	fun loadCameraInfo(context : Context, cameraManager : CameraManager, container : JSONObject) : CameraInfo?


	/**
	 * Save camera information into JSON object.
	 * @param cameraInfo Camera descriptor.
	 * @param container JSON object.
	 * @return True if OK, false otherwise.
	 */
	@Throws(JSONException::class)
	fun saveCameraInfo(cameraInfo : CameraInfo, container : JSONObject) : Boolean
}
