package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import com.ixlalor.blur.OnePlusBlurPreview
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Shared factory creating a new blur preview instance.
 */
internal object BlurPreviewFactory : Lambda<OnePlusBlurPreview>(0), Function0<OnePlusBlurPreview> {
    /**
     * Each call returns a new instance, so callers never share blur preview state.
     */
    override fun invoke(): OnePlusBlurPreview = OnePlusBlurPreview()
}
