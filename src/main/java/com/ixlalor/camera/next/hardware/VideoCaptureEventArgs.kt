package com.ixlalor.camera.next.hardware

import com.ixlalor.base.EventArgs

/**
 * Event data for video capture event.
 * @property recordingParams Parameters for video recording.
 * @property result Result of video capturing.
 */
class VideoCaptureEventArgs(val recordingParams: Camcorder.RecordingParams, val result: OperationResult) : EventArgs()
