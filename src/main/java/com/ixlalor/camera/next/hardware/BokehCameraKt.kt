/*
 * Exposes the BokehCamera property keys as typed extension properties, with each getter and setter
 * forwarding to get or set using one key. It also derives yes/no checks from the state, mode and
 * capability values.
 */
package com.ixlalor.camera.next.hardware

var BokehCamera.faceBeautyStep: BokehCamera.BeautyLevel
    get() {
        return get(BokehCamera.PROP_FACE_BEAUTY_STEP)
    }
    set(v) {
        set(BokehCamera.PROP_FACE_BEAUTY_STEP, v)
    }

val BokehCamera.isBokehActive: Boolean
    get() {
        return (get(BokehCamera.PROP_STATE) == BokehCamera.State.NORMAL)
    }

val BokehCamera.isDiscreteZoomSupported: Boolean
    get() {
        // A list such as [1.0] gives false and [1.0, 2.0] gives true, because a single factor
        // leaves nothing to switch between.
        return (supportedDiscreteZoomFactors != null && supportedDiscreteZoomFactors.size > 1)
    }

val BokehCamera.isEnabled: Boolean
    get() {
        // Mode has only ON and OFF, so this is true exactly when the mode is ON.
        return (get(BokehCamera.PROP_MODE) != BokehCamera.Mode.OFF)
    }

val BokehCamera.isFaceBeautySupported: Boolean
    get() {
        // A maximum of BeautyLevel(0) leaves no step above zero, so face beauty is reported as
        // unsupported.
        return (maxFaceBeautyStep.level > 0)
    }

var BokehCamera.hdrMode: HdrCamera.Mode
    get() {
        return get(BokehCamera.PROP_HDR_MODE)
    }
    set(v) {
        set(BokehCamera.PROP_HDR_MODE, v)
    }

var BokehCamera.mode: BokehCamera.Mode
    get() {
        return get(BokehCamera.PROP_MODE)
    }
    set(v) {
        set(BokehCamera.PROP_MODE, v)
    }

val BokehCamera.state: BokehCamera.State
    get() {
        return get(BokehCamera.PROP_STATE)
    }

var BokehCamera.strength: Int
    get() {
        return get(BokehCamera.PROP_STRENGTH)
    }
    set(v) {
        set(BokehCamera.PROP_STRENGTH, v)
    }

var BokehCamera.zoom: Float
    get() {
        return get(BokehCamera.PROP_ZOOM)
    }
    set(v) {
        set(BokehCamera.PROP_ZOOM, v)
    }
