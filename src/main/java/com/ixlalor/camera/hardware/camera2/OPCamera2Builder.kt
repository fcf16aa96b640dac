/*
 * Picks OnePlus-specific camera and camera-info objects when Device.isOPlus() holds, and otherwise
 * falls back to the Camera2Builder defaults. createCameraInfo drops legacy-level cameras, then
 * reuses a cached OPCamera2Info or builds a new one. loadCameraInfo rebuilds info from the
 * "CameraId" entry of a JSON container. createCamera turns an OPCamera2Info into an
 * OPCamera2CoreImpl. In both create paths, bit 0 of flags is read as a boolean that is true when
 * the bit is clear.
 */
package com.ixlalor.camera.hardware.camera2

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata

import com.ixlalor.base.Device
import com.ixlalor.base.Log
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.camera2.Camera2Builder
import com.ixlalor.camera.next.hardware.camera2.Camera2Info

import java.io.FileNotFoundException

import org.json.JSONObject

/**
 * OnePlus implementation of [Camera2Builder].
 */
class OPCamera2Builder : Camera2Builder() {

	override fun createCamera(context: Context, cameraManager: CameraManager, cameraInfo: CameraInfo, flags: Int): Camera?
	{
		// Non-Camera2 info yields null before either branch is tried.
		if (cameraInfo !is Camera2Info)
			return null
		// create OnePlus camera
		if (Device.isOPlus() && context is OnePlusCamera && cameraInfo is OPCamera2Info)
			// The last argument is true when bit 0 of flags is clear. For example, flags 2 gives
			// true and flags 3 gives false.
			return OPCamera2CoreImpl(context, cameraManager, cameraInfo, (flags and 1) == 0)
		// create default camera
		return super.createCamera(context, cameraManager, cameraInfo, flags)
	}


	@Throws(PackageManager.NameNotFoundException::class, FileNotFoundException::class)
	override fun createCameraInfo(context: Context, cameraManager: CameraManager, rawId: String, characteristics: CameraCharacteristics, flags: Int): CameraInfo?
	{
		// ignore legacy-level cameras
		if (characteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL] == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
			// Returning null here also skips the superclass, so legacy cameras get no info on any
			// device.
			return null
		// create OnePlus camera info
		if (Device.isOPlus())
		{
			// use cached instance or create new instance
			val forceCached = ((flags and 1) == 0)
			var cameraInfo : OPCamera2Info? = null
			// The cache is consulted only when bit 0 is clear. With the bit set, a fresh instance
			// is always built.
			if (forceCached) {
				cameraInfo = OPCamera2Info.getCachedInstance(rawId)
			}
			if (cameraInfo != null) {
				Log.d(TAG, "createCameraInfo() - Use cached instance for camera '$rawId'")
				return cameraInfo
			} 
			// forceCached is passed on, so the constructor sees the same cache choice.
			return OPCamera2Info(context, rawId, characteristics, forceCached)
		}
		// create default camera info
		return super.createCameraInfo(context, cameraManager, rawId, characteristics, flags)
	}


	override fun loadCameraInfo(context: Context, cameraManager: CameraManager, container: JSONObject): CameraInfo?
	{
		// get camera Id
		val rawId = container.optString("CameraId") ?: return null
		try 
		{
			// create OnePlus camera info
			if (Device.isOPlus())
			{
				// use cached instance or create new instance
				val cameraInfo = OPCamera2Info.getCachedInstance(rawId)
				// Unlike createCameraInfo, this path checks the cache regardless of any flags.
				if (cameraInfo != null)
				{
					Log.d(TAG, "loadCameraInfo() - Use cached instance for camera '$rawId'")
					return cameraInfo
				}
				return OPCamera2Info(context, rawId, cameraManager.getCameraCharacteristics(rawId))
			}
			// load default camera info
			return super.loadCameraInfo(context, cameraManager, container)
		}
		catch(ex: Throwable) 
		{
			// Any failure, including one from getCameraCharacteristics or the OPCamera2Info
			// constructor, is logged and reported as null rather than thrown.
			Log.e(TAG, "loadCameraInfo() - Failed to get camera characteristics for '$rawId'", ex)
			return null
		}
	}
}
