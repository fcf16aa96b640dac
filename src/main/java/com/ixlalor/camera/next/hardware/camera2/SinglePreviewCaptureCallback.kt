/*
 * Relays camera2 capture events for one single-preview capture request to each
 * SinglePreviewCaptureHandle in handleList. Every event posts its work to the camera's dispatcher,
 * so handle bookkeeping and the forwarded callbacks run there. On completion or failure, each
 * handle is removed from the camera's singlePreviewCaptureHandles, valid ones are completed and
 * given the event, and the camera is then told SUCCEEDED or FAILED. Start and sequence-completed
 * events are only forwarded to valid handles.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.isValid
import com.ixlalor.camera.next.hardware.OperationResult

import java.util.ArrayList

/**
 * Call-back of single preview capture request.
 */
internal class SinglePreviewCaptureCallback(private val camera: Camera2CoreImpl, private val handleList : ArrayList<Camera2CoreImpl.SinglePreviewCaptureHandle>) : CameraCaptureSession.CaptureCallback()
{
	// Implementation.
	override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult)
	{
		this.camera.dispatcher.post {
			// complete capture handle
			for(handle in this.handleList)
			{
				// Removal comes before the validity check, so invalid handles are also dropped
				// from the camera's set.
				this.camera.singlePreviewCaptureHandles.remove(handle)
				if(handle.isValid)
				{
					// The handle is completed before its own capture callback sees the result.
					handle.complete()
					handle.captureCallback?.onCaptureCompleted(session, request, result)
				}
			}
			// Runs once per request after the loop, even if handleList is empty or no handle was
			// valid.
			this.camera.onSinglePreviewCaptureCompleted(OperationResult.SUCCEEDED)
		}
	}
	override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure)
	{
		this.camera.dispatcher.post {
			// complete capture handle
			for(handle in this.handleList)
			{
				// Same removal-then-validity order as in onCaptureCompleted, so invalid handles
				// are dropped here too.
				this.camera.singlePreviewCaptureHandles.remove(handle)
				if(handle.isValid)
				{
					handle.complete()
					handle.captureCallback?.onCaptureFailed(session, request, failure);
				}
			}
			this.camera.onSinglePreviewCaptureCompleted(OperationResult.FAILED)
		}
	}
	override fun onCaptureSequenceCompleted(session: CameraCaptureSession, sequenceId: Int, frameNumber: Long)
	{
		this.camera.dispatcher.post {
			// notify capture call-backs
			for(handle in this.handleList)
			{
				if(handle.isValid)
					handle.captureCallback?.onCaptureSequenceCompleted(session, sequenceId, frameNumber)
			}
		}
	}
	override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long)
	{
		this.camera.dispatcher.post {
			// notify capture call-backs
			for(handle in this.handleList)
			{
				if(handle.isValid)
					handle.captureCallback?.onCaptureStarted(session, request, timestamp, frameNumber);
			}
		}
	}
}
