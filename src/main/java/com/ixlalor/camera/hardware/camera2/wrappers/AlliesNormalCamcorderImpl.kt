package com.ixlalor.camera.hardware.camera2.wrappers

import android.media.MediaRecorder

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Device
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.media.OzoAudioFocus
import com.ixlalor.camera.media.setAlliesOzoAudioDevice
import com.ixlalor.camera.media.setAlliesOzoAudioEnabled
import com.ixlalor.camera.media.setAlliesOzoAudioFocusGain
import com.ixlalor.camera.media.setAlliesOzoAudioFocusSectorWidth
import com.ixlalor.camera.media.setAlliesOzoAudioWnrEnabled
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camcorderState
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.isVideoRecordingSupported
import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl
import com.ixlalor.util.Feature

/**
 * Normal camcorder for Allies.
 */
internal class AlliesNormalCamcorderImpl
/**
 * Initialize new AlliesNormalCamcorderImpl instance.
 */
private constructor(camera: Camera2) : OPNormalCamcorderImpl(camera) {

    /**
     * Builder for AlliesNormalCamcorderImpl.
     */
    class Builder : AbstractCameraInterfaceBuilder<OPNormalCamcorderImpl>(OPNormalCamcorderImpl::class.java) {
        /**
         * Build Camcorder facet.
         * @param camera Main camera instance.
         * @return Camcorder facet instance.
         */
        public override fun build(camera: Camera): OPNormalCamcorderImpl? {
            // check camera
            if (camera !is Camera2 || camera !is OPCameraCore) {
                return null
            }
            val opCamera2: Camera2 = camera as Camera2
            val opCore: OPCameraCore = camera as OPCameraCore

            // check video recording support
            val supported: Boolean
            val cacheKey: String = "OPCameraCore.IsVideoRecordingSupported"
            // The support check is cached per camera core, so later builds skip querying the
            // camera again.
            val savedIsVideoRecordingSupported = opCore.persistentCache.getBoolean(cacheKey)
            if (savedIsVideoRecordingSupported != null) {
                supported = savedIsVideoRecordingSupported
            } else {
                supported = camera.isVideoRecordingSupported
                opCore.persistentCache.set(cacheKey, supported)
            }
            if (!supported) {
                return null
            }

            // create camcorder interface
            return if (Device.isSupportedOS1())
                AlliesNormalCamcorderImpl(opCamera2)
            else
                OPNormalCamcorderImpl(opCamera2)
        }
    }

    /** Ozo audio media recorder */
    private var ozoMediaRecorder: MediaRecorder? = null
    /** Zoom camera */
    private var zoomCamera: ZoomCamera? = null

    companion object {
        /** Feature controlling whether to enable audio zoom for Ozo or not */
        private val FEATURE_ENABLE_OZO_AUDIO_ZOOM = Feature.create("AlliesNormalCamcorderImpl.EnableOzoAudioZoom")
        /** Feature to enable max gain for Ozo. If disable, use max value as gain value. */
        private var FEATURE_ENABLE_SET_MAX_GAIN = Feature.create("AliesNormalCamcorder.EnableSetMaxGain")
    }

    /** Audio focus gain */
    private var audioFocusGain = Camcorder.PROP_AUDIO_FOCUS_GAIN.defaultValue

    /**
     * Apply Ozo audio zoom factor after zoom continuously changed or video recording state changed.
     */
    @AccessOnDependencyThread
    private fun applyOzoAudioZoom() {
        // check audio focus support
        if (!isAudioZoomSupported) {
            return
        }

        // check state
        if (camcorderState != Camcorder.State.RECORDING) {
            return
        }

        // post to recorder thread
        recorderThread.dispatcher.post {
            Log.d(TAG, "applyOzoAudioZoom()")

            // get media recorder and zoom camera instance
            val recorder = this.ozoMediaRecorder
            val zoomCamera = this.zoomCamera
            // Either one is still null before onBind found a zoom facet or before a recorder was
            // prepared with Ozo audio; the step is skipped in that case.
            if (recorder == null || zoomCamera == null) {
                return@post
            }

            // calculate zoom level
            val maxZoomLevel = FEATURE_MAX_OZO_AUDIO_ZOOM.getDouble()
            // Zoom at or below 1.0 gives a non-positive gain, which resets the focus gain below
            // instead of applying audio zoom.
            val gain = if (zoomCamera.zoom <= 1.0f) {
                -1.0
            } else if (zoomCamera.zoom >= maxZoomLevel) {
                OzoAudioFocus.MAX_GAIN
            } else if (FEATURE_ENABLE_SET_MAX_GAIN.getBoolean(false)) {
                (zoomCamera.zoom - 1.0f) / (maxZoomLevel - 1.0f) * 3.2
            } else {
                (zoomCamera.zoom - 1.0f) / (maxZoomLevel - 1.0f) * OzoAudioFocus.MAX_GAIN
            }

            // A positive gain is sent to the recorder as is; zoom at or below 1.0 sets the
            // recorder's focus gain back to zero.
            if (gain > 0) {
                // notify zoom level changed
                this.audioFocusGain = gain / OzoAudioFocus.MAX_GAIN
                // The property is set through the dispatcher, because this block runs on the
                // recorder thread.
                this.dispatcher.post {
                    this.setReadOnly(Camcorder.PROP_AUDIO_FOCUS_GAIN, this.audioFocusGain)
                }
                // set Ozo audio zoom factor
                val width = FEATURE_OZO_AUDIO_FOCUS_WIDTH.getDouble(100.0)

                Log.d(TAG, "applyOzoAudioZoom() - Focus width: $width")
                recorder.setAlliesOzoAudioFocusSectorWidth(width)

                Log.d(TAG, "applyOzoAudioZoom() - Focus gain: $gain")
                recorder.setAlliesOzoAudioFocusGain(gain)

            } else {
                // reset zoom level
                this.audioFocusGain = Camcorder.PROP_AUDIO_FOCUS_GAIN.defaultValue
                this.dispatcher.post {
                    this.setReadOnly(Camcorder.PROP_AUDIO_FOCUS_GAIN, this.audioFocusGain)
                }
                Log.d(TAG, "applyOzoAudioZoom() - Reset focus gain")
                recorder.setAlliesOzoAudioFocusGain(0.0)
            }

            // Enable WNR
            Log.d(TAG, "applyOzoAudioZoom() - Enable WNR")
            recorder.setAlliesOzoAudioWnrEnabled(true)
        }
    }

    /**
     * Get value of property.
     * @param key Property key.
     * @param <TValue> Type of property value.
     * @return Property value.
     */
    @AccessOnDependencyThread
    override fun <TValue> get(key: PropertyKey<TValue>): TValue {
        // Audio zoom counts as activated only while recording with a positive focus gain, so after
        // a reset or at 1x zoom it reads false.
        if (key == Camcorder.PROP_IS_AUDIO_ZOOM_ACTIVATED) {
            @Suppress("UNCHECKED_CAST")
            return (!this.isDisabled && this.isAudioZoomSupported
                    && !FEATURE_ENABLE_OZO_AUDIO_ZOOM.isFalse &&
                    this.camcorderState === Camcorder.State.RECORDING
                    && this.audioFocusGain > 0) as TValue
        }
        return super.get(key)
    }

    /**
     * Get Ozo audio focus sound type
     * @return  The device audio stream to be used by Ozo audio focus.
     */
    @AccessOnDependencyThread
    private fun getOzoAudioFocusSoundType(): String {
        // Capture rotation picks the device stream string, with separate values for back and for
        // other lens facings; a null rotation takes the portrait value.
        val captureRotation = this@AlliesNormalCamcorderImpl.get(Camera.PROP_CAPTURE_ROTATION)
        if (lensFacing == CameraInfo.LensFacing.BACK) {
            if (captureRotation != null) {
                when (captureRotation) {
                    Rotation.INVERSE_LANDSCAPE -> return "2"
                    Rotation.LANDSCAPE -> return "1"
                    else ->  return "3"
                }
            } else {
                return "3"
            }
        } else {
            if (captureRotation != null) {
                when (captureRotation) {
                    Rotation.INVERSE_LANDSCAPE -> return "6"
                    Rotation.LANDSCAPE -> return "5"
                    else -> return "4"
                }
            } else {
                return "4"
            }
        }
    }

    /**
     * Called while interface binded to camera instance.
     * @param wrappedCamera Main camera instance.
     */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super.onBind(wrappedCamera)

        // listen to zoom level changed to apply audio zoom
        if (this.zoomCamera == null && this.isAudioZoomSupported && FEATURE_ENABLE_OZO_AUDIO_ZOOM.isTrue) {
            val zoomCamera = this@AlliesNormalCamcorderImpl.asInterface<ZoomCamera>(ZoomCamera::class.java)
            zoomCamera?.addCallback(ZoomCamera.PROP_ZOOM, object: PropertyChangedCallback<Float> {
                override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float?>, args: PropertyChangeEventArgs<Float?>) {
                    // apply audio zoom
                    applyOzoAudioZoom()
                }
            })
            this.zoomCamera = zoomCamera
        }

        // listen to camcorder state changed to apply audio zoom
        if (FEATURE_ENABLE_OZO_AUDIO_ZOOM.isTrue) {
            // State changes re-apply the zoom, so the gain matching the current zoom is set as
            // soon as recording begins.
            this.addCallback(Camcorder.PROP_CAMCORDER_STATE, object: PropertyChangedCallback<Camcorder.State> {
                override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camcorder.State?>, args: PropertyChangeEventArgs<Camcorder.State?>) {
                    // apply audio zoom
                    applyOzoAudioZoom()
                }
            })
        }
    }

    /**
     * Called while preparing media recorder.
     * @param mediaRecorder Media recorder instance.
     * @param params Recording parameters.
     * @return Whether media recorder has been prepared by implementation or not.
     *         If false is returned, the process of preparing media recorder will continue with some default parameters.
     */
    @AccessOnWorkerThread
    override fun onPrepareMediaRecorder(mediaRecorder: MediaRecorder, params: CamcorderImpl.InternalRecordingParams): Boolean {

        // super call
        if (!super.onPrepareMediaRecorder(mediaRecorder, params)) {
            // When the parent has not prepared the recorder, Ozo setup is skipped and the default
            // preparation continues.
            return false
        }

        // check operation
        val prepareOzoAudio = !FEATURE_ENABLE_OZO_AUDIO_ZOOM.isFalse
                && (camcorderState === Camcorder.State.PRESTARTING
                || camcorderState === Camcorder.State.STARTING)

        // prepare media recorder for Ozo
        if (prepareOzoAudio) {

            Log.d(TAG, "onPrepareMediaRecorder() - Prepare media recorder with OZO audio")
            ozoMediaRecorder = mediaRecorder

            // Initialize audio focus
            mediaRecorder.run {
                // The device stream is chosen before Ozo audio is enabled and follows the rotation
                // at start time.
                setAlliesOzoAudioDevice(this@AlliesNormalCamcorderImpl.getOzoAudioFocusSoundType())
                setAlliesOzoAudioEnabled(true)
                setAlliesOzoAudioWnrEnabled(true)
                setAlliesOzoAudioFocusSectorWidth(FEATURE_OZO_AUDIO_FOCUS_WIDTH.getDouble(100.0))
            }
        }

        // complete
        return true
    }
}
