package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.ResourceHolder
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isReleased
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isDisabled

/**
 * Simple implementation of [SimpleFeatureCamera].
 */
abstract class OPSimpleFeatureCamera(camera: Camera2, private val featureName: String) : OPCamera2Wrapper(camera), SimpleFeatureCamera {

    /**
     * If true, feature's state can be changed when preview active.
     */
    @ThreadSafe
    override val canEnableWhenPreviewActive = false

    /**
     * Whether this feature supported on current configuration or not.
     */
    @ThreadSafe
    protected var isSupported = false
        private set

    // Private fields
    private val enablingHandles = HashSet<Handle>()

    /**
     * Resources held while this feature is enabled.
     */
    @AccessOnDependencyThread
    protected var enablingResources: ResourceHolder = ResourceHolder.INVALID
        private set

    /**
     * Initialize a new OPSimpleFeatureCamera instance.
     */
    init {
        // Changes of the enabled property are logged to help trace enable and disable order.
        enablePropertyLogs(SimpleFeatureCamera.PROP_IS_ENABLED, 1)
    }

    /**
     * Disable this feature.
     *
     * @param handle Handle from [enable] method.
     */
    @AccessOnDependencyThread
    private fun disable(handle: Handle) {
        verifyAccess()
        // The same preview rule as enable() applies, but here it throws instead of returning,
        // because closing a handle has no result to report failure through.
        if (!canEnableWhenPreviewActive && this.isPreviewActive) {
            throw IllegalArgumentException("Cannot disable feature when preview is active")
        }
        // A handle that was never registered or was already removed is ignored, so closing the
        // same handle twice disables nothing extra.
        if (!enablingHandles.remove(handle)) {
            return
        }
        // Enabling is reference counted by handles: the feature stays enabled until the last
        // outstanding handle is closed.
        if (enablingHandles.isNotEmpty()) {
            return
        }
        this.disableInternal()
    }

    /**
     * Disable feature implicitly.
     */
    @AccessOnDependencyThread
    private fun disableInternal() {
        // check state
        if (!this.isEnabled) {
            return
        }

        // disable feature
        this.onDisabling()

        // release resources
        enablingResources.close()
        // Resetting to INVALID keeps a later close() from acting on an already closed holder.
        enablingResources = ResourceHolder.INVALID

        // update state
        if (setReadOnlyAndCheckFinalValue(SimpleFeatureCamera.PROP_IS_ENABLED, false)) {
            // onDisabled() runs only if the property really ended up false; otherwise only a
            // warning is logged and resources are already released.
            this.onDisabled()
        } else {
            Log.w(TAG, "disableInternal() - Failed to update the state when disable $featureName")
        }
    }

    /**
     * Enable this feature.
     *
     * @param flags Flags for this operation.
     *
     * @return [Handle] which holds the state to enable this feature.
     * [Handle.close] should be called to disable this feature, or [Handle.INVALID] if feature cannot be enabled in current state.
     */
    @AccessOnDependencyThread
    override fun enable(flags: Int): Handle {
        this.verifyAccess()

        // check state
        if (this.isReleased) {
            Log.e(TAG, "enable() - Camera has been released")
            return Handle.INVALID
        }
        // Features that cannot change while previewing are refused with Handle.INVALID rather than
        // an exception.
        if (!canEnableWhenPreviewActive && this.isPreviewActive) {
            Log.e(TAG, "enable() - Cannot enable feature when preview is active")
            return Handle.INVALID
        }

        // create handle
        val handle = SimpleHandle("Enable$featureName", this::disable)
        // The handle is recorded even when the feature is unsupported, so a later
        // invalidateSupportingState() or onBind() can enable it once support appears.
        enablingHandles.add(handle)

        // enable feature
        if (this.isSupported) {
            this.enableInternal()
        }

        // return handle
        return handle
    }

    /**
     * Implicitly enable this feature.
     */
    @AccessOnDependencyThread
    private fun enableInternal() {
        // check state
        if (!this.isDisabled) {
            return
        }

        // create resource holder
        this.enablingResources = ResourceHolder()

        // enable feature
        if (this.onEnabling() != OperationResult.SUCCEEDED) {
            Log.e(TAG, "enableInternal() - Failed to enable $featureName")
            // Resources gathered during a failed onEnabling() are released and the holder reset,
            // so the state matches a feature that was never enabled.
            enablingResources.close()
            enablingResources = ResourceHolder.INVALID
            return
        }

        // update state
        if (setReadOnlyAndCheckFinalValue(SimpleFeatureCamera.PROP_IS_ENABLED, true)) {
            // onEnabled() runs only when the enabled state was actually committed; resources stay
            // held even if the update fails.
            this.onEnabled()
        } else {
            Log.w(TAG, "enableInternal() - Failed to update the state when enable $featureName")
        }
    }

    /**
     * Invalidate the supporting state.
     */
    @AccessOnDependencyThread
    protected fun invalidateSupportingState() {
        // check state
        this.verifyAccess()
        // update state
        this.isSupported = this.onCheckSupportingState()

        // With no outstanding handles nobody wants the feature, so nothing is enabled or disabled.
        if (enablingHandles.isEmpty()) {
            return
        }

        // enable/disable feature
        if (this.isSupported) {
            if (this.isDisabled) {
                Log.v(TAG, "invalidateSupportingState() - $featureName is supported")
                this.enableInternal()
            }
        } else {
            if (this.isEnabled) {
                Log.v(TAG, "invalidateSupportingState() - $featureName is unsupported")
                this.disableInternal()
            }
        }
    }

    /**
     * Called when binding to wrapped camera.
     */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super.onBind(wrappedCamera)
        // Support is re-evaluated on every bind, and any handles taken before binding are honoured
        // here.
        this.isSupported = this.onCheckSupportingState()
        if (this.isSupported && enablingHandles.isNotEmpty()) {
            this.enableInternal()
        }
    }

    /**
     * Called when checking whether this feature supported on current configuration or not.
     *
     * @return TRUE if feature supported on current configuration, FALSE if not.
     */
    @AccessOnDependencyThread
    protected abstract fun onCheckSupportingState(): Boolean

    /**
     * Called when feature related to this instance is disabled.
     */
    @AccessOnDependencyThread
    protected open fun onDisabled() {
    }

    /**
     * Called when feature related to this instance is disabling.
     */
    @AccessOnDependencyThread
    protected open fun onDisabling() {
    }

    /**
     * Called when feature related to this instance is enabled.
     */
    @AccessOnDependencyThread
    protected open fun onEnabled() {
    }

    /**
     * Called when feature related to this instance is enabling.
     *
     * @return [OperationResult] to indicate operation result. If it's not [OperationResult.SUCCEEDED], can not enable the feature.
     * Default implementation always returns [OperationResult.SUCCEEDED]
     */
    @AccessOnDependencyThread
    protected open fun onEnabling(): OperationResult {
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when releasing camera related to this instance.
     */
    @AccessOnDependencyThread
    override fun onRelease() {
        // disable feature
        if (this.isEnabled) {
            // Only onDisabling() is called and resources are released: the enabled property is
            // left to the release path of the base class.
            this.onDisabling()
            enablingResources.close()
            enablingResources = ResourceHolder.INVALID
        }

        // call super
        super.onRelease()
    }
}
