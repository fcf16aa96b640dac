package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.HandleSet
import com.ixlalor.base.close
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.loadNativeLibraries
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.GLVideoFilter
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.ColorEdgeCorrectionCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.gl.Texture2D
import kotlin.jvm.JvmStatic

/**
 * Texture filter for color edge correction.
 */
class OPColorEdgeCorrectionImpl private constructor(camera: Camera2)
    : OPSimpleFeatureCamera(camera, "ColorEdgeCorrection"), ColorEdgeCorrectionCamera, GLVideoFilter<Camera2>, PreviewStateReceiver<Camera2> {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }

    /**
     * Builder for [ColorEdgeCorrectionCamera].
     */
    class Builder : AbstractCameraInterfaceBuilder<OPColorEdgeCorrectionImpl>(OPColorEdgeCorrectionImpl::class.java) {
        /**
         * Only cameras that are both Camera2 and OPCameraCore get this interface; any other camera
         * yields null and no color edge correction.
         */
        override fun build(camera: Camera) = if (camera is Camera2 && camera is OPCameraCore) OPColorEdgeCorrectionImpl(camera) else null
    }


    companion object {
        /**
         * Apply filter.
         * @param engine The pointer to native filter engine.
         * @param inputTexture Input texture.
         * @param outputTexture Output texture.
         */
        @JvmStatic
        private external fun applyFilter(engine: Long, inputTexture: Int, outputTexture: Int): Boolean
    }

    // Private members.
    private var filterHandles: HandleSet? = null
    /**
     * Resolved once on first use; stays null when the camera offers no NormalCamcorder, in which
     * case registering does nothing.
     */
    private val normalCamcorder by lazy { asInterface<NormalCamcorder>() }


    // Called when disabling.
    @AccessOnDependencyThread
    override fun onDisabling() {
        this.unregisterFilter()
    }


    // Called when enabling.
    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        this.registerFilter()
        return OperationResult.SUCCEEDED
    }


    // Filter texture.
    @AccessOnWorkerThread
    override fun onFilter(input: Texture2D, output: Texture2D): OperationResult {
        TODO("Not yet implemented")
    }


    // Called after preview state has been changed.
    @AccessOnDependencyThread
    override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
        // Native libraries are loaded only once preview has actually started and this feature is
        // enabled, so disabled cameras never pay the loading cost.
        if (newState == OperationState.STARTED && this.isEnabled)
            loadNativeLibraries()
    }


    // Called when checking supporting state.
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean {
        // Support is not checked against the camera; whether this interface exists at all is
        // decided by the builder.
        return true
    }


    // Called to start filtering.
    @AccessOnWorkerThread
    override fun onStartFilter(params: Camcorder.RecordingParams): OperationResult {
        TODO("Not yet implemented")
    }


    // Called to stop filtering.
    @AccessOnWorkerThread
    override fun onStopFilter(): OperationResult {
        TODO("Not yet implemented")
    }


    // Register filter to normal camcorder.
    @AccessOnDependencyThread
    private fun registerFilter() {
        // A fresh HandleSet replaces the previous one on every enable, so the earlier set must
        // have been closed by disabling first or its registration is no longer reachable from
        // here.
        this.filterHandles = HandleSet().also { it += this.normalCamcorder?.registerFilter(this) }
    }


    // Unregister filter.
    @AccessOnDependencyThread
    private fun unregisterFilter() {
        // Closing the set releases the registration made when enabling; a null set, as before the
        // first enable, is passed to close as it stands.
        this.filterHandles.close()
    }
}
