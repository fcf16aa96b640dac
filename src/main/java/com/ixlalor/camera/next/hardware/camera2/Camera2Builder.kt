package com.ixlalor.camera.next.hardware.camera2

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata

import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraBuilder
import com.ixlalor.camera.next.hardware.CameraInfo

import org.json.JSONObject

/**
 * CameraBuilder implementation for Camera2 API.
 */
open class Camera2Builder : CameraBuilder
{
	/**
	 * Create camera instance for Camera2 API.
	 * @param context Context.
	 * @param cameraManager CameraManager.
	 * @param cameraInfo CameraInfo.
	 * @param flags Flags.
	 * @return Camera instance. Null if failed to support given camera information.
	 */
	override fun createCamera(context: Context, cameraManager: CameraManager, cameraInfo: CameraInfo, flags: Int): Camera?
	{
		// check camera info
		if(cameraInfo is Camera2Info == false)
			// Returning null rather than throwing lets callers try other builders for info types
			// this builder does not own.
			return null
		
		// create camera
		return Camera2CoreImpl(context, cameraManager, cameraInfo as Camera2Info)
	}
	
	
	/**
	 * Create CameraInfo instance.
	 * @param context Context.
	 * @param cameraManager CameraManager.
	 * @param rawId Raw ID of camera.
	 * @param characteristics Characteristics of camera.
	 * @param flags Flags.
	 * @return Created CameraInfo instance. Null if failed to support given characteristics.
	 */
	override fun createCameraInfo(context: Context, cameraManager: CameraManager, rawId: String, characteristics: CameraCharacteristics, flags: Int): CameraInfo?
	{
		// The level key may be absent, so null is treated as supported and only an explicit LEGACY
		// level is rejected.
		val level = characteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL]
		if(level != null && level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
			// LEGACY hardware is refused here, so no Camera2Info is ever built for it and
			// createCamera never sees such a camera.
			return null
		return Camera2Info(rawId, characteristics)
	}
	
	
	/**
	 * Extract raw ID of camera.
	 * @param id ID of camera.
	 * @return Raw ID of camera.
	 */
	override fun extractRawId(id: String): String?
	{
		// The prefix is eight characters long, so "Camera2/0" yields raw ID "0"; IDs without the
		// prefix belong to other builders.
		return if(id.startsWith("Camera2/"))
			id.substring(8)
		else
			null
	}
	
	
	/** Logging tag */
	protected val TAG = Camera2Builder::class.java.simpleName
	
	
	/**
	 * Load CameraInfo instance.
	 * @param context Context.
	 * @param cameraManager CameraManager.
	 * @param container JSONObject which contains permanent data of CameraInfo.
	 * @return Loaded CameraInfo instance. Null if failed to load.
	 */
	override fun loadCameraInfo(context: Context, cameraManager: CameraManager, container: JSONObject): CameraInfo?
	{
		// optString returns an empty string rather than null when the key is missing, so the null
		// check below never skips the lookup.
		val cameraId = container.optString("CameraId")
		if(cameraId != null)
		{
			// CameraManager throws when the ID is unknown or the camera cannot be accessed; the
			// failure is logged and reported as null.
			try
			{
				val characteristics = cameraManager.getCameraCharacteristics(cameraId)
				return Camera2Info(cameraId, characteristics)
			}
			catch(ex: Throwable)
			{
				Log.e(TAG, "loadCameraInfo() - Failed to get camera characteristics for '${cameraId}'", ex)
			}
		}
		return null
	}
	
	
	/**
	 * Save permanent data of camera information.
	 * @param cameraInfo CameraInfo instance to be saved.
	 * @param container JSONObject to store data of CameraInfo instance.
	 * @return Whether data saved successfully or not.
	 */
	override fun saveCameraInfo(cameraInfo: CameraInfo, container: JSONObject): Boolean
	{
		if(cameraInfo is Camera2Info)
		{
			// Only the raw ID is persisted; characteristics are re-queried from CameraManager on
			// load, so they reflect the current device.
			container.put("CameraId", cameraInfo.rawId)
			return true
		}
		// Info from other builders is left untouched so that another builder can save it.
		return false
	}
	
	
}
