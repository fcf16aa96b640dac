package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary

/**
 * Interface for camera2 (Android framework) based implementation.
 */
interface Camera2: Camera
{
	// Holds keys shared by every Camera2 implementation so capture summaries can be read without
	// knowing the concrete camera type.
	companion object
	{
		/**
		 * Key to get camera capture result in CaptureSummary.
		 */
		val SUMMARY_CAPTURE_RESULT = CaptureSummary.Key<TotalCaptureResult>("Camera2.CaptureResult")
	}
	
	/**
	 * Get camera characteristics.
	 */
	val characteristics: CameraCharacteristics
	
	/**
	 * Get input stream info. for reprocess capturing.
	 */
	val inputStream: InputStreamInfo
	
	/**
	 * Get output stream info. for capturing requests.
	 */
	val outputStreams: List<OutputStreamInfo>
	
	/**
	 * Get output stream info. for preview requests.
	 */
	val previewStreams: List<OutputStreamInfo>
}
