package com.ixlalor.camera.next.hardware.camera2.wrappers

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.ResourceHolder
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isPreviewActive

/**
 * Abstract implementation of [SimpleFeatureCamera].
 */
abstract class AbstractSimpleFeatureCamera(camera: Camera2, private val featureName: String) : AbstractCamera2Wrapper(camera), SimpleFeatureCamera {
    // Disable feature
    @AccessOnDependencyThread
    private fun disable(handle: Handle) {
        // check state
        verifyAccess()
        // When the feature cannot change while preview is active, disabling during preview throws,
        // unlike enable which only logs and returns an invalid handle.
        if (!canEnableWhenPreviewActive && isPreviewActive)
            throw IllegalArgumentException("Cannot disable feature when preview is active")

        // remove handle
        if (!this.enablingHandles.remove(handle))
            // A handle that was already released, or never registered, is ignored, so closing a
            // handle twice is harmless.
            return

        // check remaining handles
        if (!this.enablingHandles.isEmpty())
            // The feature stays on while any other caller still holds an enabling handle.
            return

        // disable feature
        this.disableInternal()
    }


    /**
     * Whether this feature can be enabled when preview is active or not.
     */
    @ThreadSafe
    override val canEnableWhenPreviewActive = false
    // Disable feature internally
    @AccessOnDependencyThread
    private fun disableInternal() {
        // check state
        if (!isEnabled)
            // This also covers handles that were created while the feature was unsupported and
            // never turned it on.
            return

        // disable
        this.onDisabling()

        // release resources
        this.enablingResources.close()
        // INVALID marks that no enabling resources are held until the next enable.
        this.enablingResources = ResourceHolder.INVALID

        // update state
        if (this.setReadOnlyAndCheckFinalValue(SimpleFeatureCamera.PROP_IS_ENABLED, false)) {
            // onDisabled is called only when the property really ends as false.
            this.onDisabled()
        } else
            Log.w(TAG, "disableInternal() - Failed to update the state when disable " + this.featureName)
    }


    // Enable feature
    @AccessOnDependencyThread
    final override fun enable(flags: Int): Handle {
        // check state
        verifyAccess()
        if (!canEnableWhenPreviewActive && isPreviewActive) {
            Log.e(TAG, "enable() - Cannot enable feature when preview is active")
            // Callers get an invalid handle instead of an exception; no handle is saved.
            return Handle.INVALID
        }

        // create handle
        val handle = SimpleHandle("Enable" + this.featureName, ::disable)

        // save handle
        this.enablingHandles.add(handle)

        // enable feature internally
        if (this.isSupported)
            // The handle is kept even when the feature is unsupported, so the feature turns on
            // later if support appears through onBind or invalidateSupportingState.
            this.enableInternal()

        // complete
        return handle
    }


    // Enable feature internally
    @AccessOnDependencyThread
    private fun enableInternal() {
        // check state
        if (!isDisabled)
            // The feature is already enabled or in between states; the new handle just adds to the
            // existing enable.
            return

        // enable
        this.enablingResources = ResourceHolder()
        // Resources exist before onEnabling so subclasses can register into them; on failure they
        // are released and the state stays disabled.
        if (this.onEnabling() !== OperationResult.SUCCEEDED) {
            Log.e(TAG, "enableInternal() - Failed to enable " + this.featureName)
            this.enablingResources.close()
            this.enablingResources = ResourceHolder.INVALID
            return
        }

        // update state
        if (this.setReadOnlyAndCheckFinalValue(SimpleFeatureCamera.PROP_IS_ENABLED, true)) {
            this.onEnabled()
        } else
            Log.w(TAG, "enableInternal() - Failed to update the state when enable " + this.featureName)
    }


    // Invalidate state of feature supporting
    @AccessOnDependencyThread
    protected fun invalidateSupportingState() {
        // check state
        verifyAccess()

        // update state
        this.isSupported = this.onCheckSupportingState()

        // check enabling handle: with no handle holding the feature, only isSupported is refreshed
        if (this.enablingHandles.isEmpty())
            return

        // Support changes are applied straight away: the feature turns on if callers still hold
        // handles, and turns off while their handles stay registered.
        if (this.isSupported) {
            if (isDisabled) {
                Log.v(TAG, "invalidateSupportingState() - " + this.featureName + " is supported")
                this.enableInternal()
            }
        } else if (isEnabled) {
            Log.v(TAG, "invalidateSupportingState() - " + this.featureName + " is unsupported")
            this.disableInternal()
        }
    }


    // Check whether feature is supported or not
    @ThreadSafe
    protected var isSupported = false
        /**
         * Written only by onBind and invalidateSupportingState.
         */
        private set

    // Called when binding to camera
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // call super
        super.onBind(wrappedCamera)

        // check supporting
        this.isSupported = this.onCheckSupportingState()
        // Support is checked again on every bind; the feature is enabled only when it is supported
        // and a handle is held.
        if (!isSupported || this.enablingHandles.isEmpty())
            return

        // enable feature internally
        this.enableInternal()
    }


    /**
     * Called when enabling feature.
     *
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected open fun onEnabling(): OperationResult {
        // The default succeeds, so subclasses without setup work enable at once.
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to refresh state of check whether feature is supported or not.
     *
     * @return True if feature is supported.
     */
    @AccessOnDependencyThread
    abstract protected fun onCheckSupportingState(): Boolean

    /**
     * Called when feature disabling.
     */
    @AccessOnDependencyThread
    protected open fun onDisabling() {
    }

    /**
     * Called when feature disabled.
     */
    @AccessOnDependencyThread
    protected open fun onDisabled() {
    }

    /**
     * Called when feature enabled.
     */
    @AccessOnDependencyThread
    protected open fun onEnabled() {
    }

    // Private fields
    private val enablingHandles = HashSet<Handle>()


    /**
     * Resources of enabling feature.
     */
    @AccessOnDependencyThread
    protected var enablingResources: ResourceHolder = ResourceHolder.INVALID
        /**
         * Only this class replaces the holder; subclasses can only register resources into it.
         */
        private set


    // Initialize AbstractSimpleFeatureCamera instance.
    init {
        // Turns on logging of changes to the enabled property.
        this.enablePropertyLogs(SimpleFeatureCamera.PROP_IS_ENABLED, 1)
    }
}
