/*
 * Turns the fingerprint sensor status on or off for the camera activity by calling a non-public
 * updateStatus(int) on the platform FingerprintManager through reflection. Callers of
 * enableFingerprintButton receive a handle. Closing that handle sends the off status and drops the
 * handle from a tracked list. Status changes are only pushed while that list is non-empty and the
 * long-press-to-take-photo setting is on, whereas initialization forces the status off directly.
 * Both the handle-enabling path and initialization check the feature flag first.
 */
package com.ixlalor.camera.hardware.fingerprint

import android.content.Context
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R
import com.ixlalor.camera.fingerpint.FingerprintManager
import java.lang.reflect.Method

class FingerprintManagerImpl private constructor(cameraActivity: CameraActivity) :
    CameraActivityComponent("Fingerprint Manager", cameraActivity), FingerprintManager {

    // Companion objects
    companion object  {
        // Fingerprint status
        private const val FINGERPRINT_KEY_MODE_ON = 13
        /**
         * The off value is sent when a handle closes and at initialization, and the on value is
         * sent from enableFingerprintButton.
         */
        private const val FINGERPRINT_KEY_MODE_OFF = 14
    }

    // Private fields
    private var enableFingerprintHandle: Handle = Handle.INVALID
    /**
     * Holds the handles that are still open. setFingerprintStatus does nothing while this list is
     * empty, so a handle must be added before the on status is sent.
     */
    private val enableFingerprintHandles = ArrayList<EnableFingerprintHandle>()
    private var fingerprintManager: android.hardware.fingerprint.FingerprintManager? = null
    private var isInit = false
    /**
     * The method is resolved once, on first use. A lookup failure is logged and cached as null, so
     * updateStatus then returns false without trying again.
     */
    private val updateStatusMethod by lazy {
        try {
            val updateStatus = android.hardware.fingerprint.FingerprintManager::class.java.getDeclaredMethod(
                "updateStatus", Int::class.javaPrimitiveType
            ).apply {
                // setAccessible lets the declared method be invoked even though it is not part of
                // the public API.
                isAccessible = true
            }
            updateStatus
        } catch (fallThrough: Throwable) {
            Log.e(TAG, "Failed to find updateStatus method", fallThrough)
            null
        }
    }

    /**
     * Builder of [FingerprintManagerImpl].
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, FingerprintManagerImpl::class) {
        /**
         * Returns null when the feature is off, so no component exists in that case.
         */
        override fun create(cameraActivity: CameraActivity): Component? =
            if (FingerprintManager.FEATURE_IS_FINGERPRINT_ENABLED.isTrue)
                FingerprintManagerImpl(cameraActivity) else null
    }

    private inner class EnableFingerprintHandle : Handle("EnableFingerprintHandle"){
        override fun onClose(flags: Int) {
            // However a handle is closed, closing it sends the off status and removes it from the
            // tracked list.
            disableFingerprint(this)
        }
    }

    @AccessOnDependencyThread
    private fun disableFingerprint(handle: EnableFingerprintHandle) {
        verifyAccess()
        if (FingerprintManager.FEATURE_IS_FINGERPRINT_ENABLED.isTrue) {
            // Off is sent before the handle is removed. setFingerprintStatus returns early on an
            // empty list, so removing first would skip the off status when this was the last
            // handle.
            setFingerprintStatus(FINGERPRINT_KEY_MODE_OFF)
            enableFingerprintHandles.remove(handle)
        }
    }

    @AccessOnDependencyThread
    override fun enableFingerprintButton(flags: Int): Handle {
        verifyAccess()
        if (FingerprintManager.FEATURE_IS_FINGERPRINT_ENABLED.isFalse) {
            return Handle.INVALID
        }
        // While the current handle is still valid it is reused, so repeated calls share one list
        // entry. Once it is no longer valid, a new handle is created, stored and tracked.
        val handle = enableFingerprintHandle.let {
            if (it != null && !it.isInvalid)
                it
            else
                EnableFingerprintHandle().also {
                    enableFingerprintHandle = it
                    enableFingerprintHandles.add(it)
                    Log.d(TAG, "enableFingerprintButton() - EnableFingerprintButton, remaining counts : ${enableFingerprintHandles.size}")
                }
        }
        // The on status is sent on every call, even when the handle is reused.
        setFingerprintStatus(FINGERPRINT_KEY_MODE_ON)
        return handle
    }

    /**
     * Initialize FingerprintManager.
     */
    @AccessOnDependencyThread
    private fun init(){
        // This guard lets setFingerprintStatus call init repeatedly while fetching the system
        // service only once.
        if (isInit) {
            return
        }
        fingerprintManager = onePlusCamera.context.getSystemService(Context.FINGERPRINT_SERVICE) as android.hardware.fingerprint.FingerprintManager
        Log.w(TAG, "init() - fingerprintManager is" + " " + fingerprintManager)
        isInit = true
    }

    @AccessOnDependencyThread
    override fun onInitialize() {
        super.onInitialize()
        if (FingerprintManager.FEATURE_IS_FINGERPRINT_ENABLED.isTrue) {
            init()
            // Initialization forces the off status directly, bypassing the handle-list and setting
            // checks in setFingerprintStatus. The log appears only if the reflective method was
            // found.
            if (updateStatus(FINGERPRINT_KEY_MODE_OFF)) {
                Log.v(TAG, "onInitialize() - Update status successfully, status: " + FINGERPRINT_KEY_MODE_OFF)
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateStatus(status: Int): Boolean {
        // Returns false only when the method lookup failed. An exception thrown by invoke itself
        // propagates to the caller.
        return updateStatusMethod?.let { it.invoke(fingerprintManager, status); true } ?: false
    }

    @AccessOnDependencyThread
    private fun setFingerprintStatus(status: Int){
        verifyAccess()
        if (enableFingerprintHandles.isEmpty()){
            Log.w(TAG, "updateStatus() - enableFingerprintHandles is empty")
            return
        }
        init()
        val settingKey = getString(R.string.settings_key_fingerprint_long_press_to_take_photo)
        // The user setting defaults to false and must be on, otherwise no status change is sent in
        // either direction.
        if (!settings.getBoolean(settingKey, false)) {
            Log.w(TAG, "updateStatus() - No need to open fingerprint")
            return
        }
        if (updateStatus(status)) {
            Log.d(TAG, "updateStatus() - Update status successfully, status: $status")
        } else {
            Log.e(TAG, "updateStatus() - Update status failed, status: $status")
        }
    }
}
