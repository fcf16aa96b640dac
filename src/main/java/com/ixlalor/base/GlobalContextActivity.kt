package com.ixlalor.base

import android.os.Bundle
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Base [Activity] class with user interface update management based on [GlobalContext].
 * @param globalContextType Type of [GlobalContext] to initialize.
 */
abstract class GlobalContextActivity : BaseActivity {

    // Companion objects.
    companion object {
        /**
         * Bit flags group for UI update.
         */
        @JvmStatic
        val UI_UPDATE_FLAGS_GROUP = BitFlagsGroup(GlobalContextActivity::class.java)
    }

    // Private fields.
    private var pendingUIUpdateFlags : Long = 0
    private val updateUIOperation : UniqueDispatcherOperation

    /**
     * Initialize new [GlobalContextActivity] instance.
     * @param globalContextType Type of [GlobalContext] to initialize.
     */
    constructor(globalContextType : Class<out GlobalContext>) : super(false) {
        // Pending flags are collected and cleared before onUpdateUI runs, so flags scheduled
        // during that update start a new pass.
        updateUIOperation = UniqueDispatcherOperation(dispatcher, {
            val updateFlags = this.pendingUIUpdateFlags
            this.pendingUIUpdateFlags = 0
            if (updateFlags != 0L)
                this.onUpdateUI(updateFlags)
        })
        // Used in onCreate to initialize the global context before super.onCreate runs.
        this.globalContextType = globalContextType
    }

    /**
     * Check whether given permission is granted or not.
     * @param permission Permission to check.
     * @return [PackageManager.PERMISSION_GRANTED] or [PackageManager.PERMISSION_DENIED].
     */
    override fun checkSelfPermission(permission: String): Int {
        // Routed through GlobalContext so the result also updates its granted set and events; this
        // throws if no global context exists.
        return GlobalContext.current().checkSelfPermission(permission)
    }

    /**
     * Force update specific parts of user interfaces.
     * @param updateFlags Flags to indicate parts of user interface to update.
     */
    @AccessOnDependencyThread
    protected fun forceUpdateUI(updateFlags: Long) {
        this.verifyAccess()
        if (updateFlags == 0L)
            return
        val pendingFlags = this.pendingUIUpdateFlags
        // Flags about to be applied now are dropped from the pending set, so the scheduled pass
        // does not repeat them.
        if ((pendingFlags and updateFlags) != 0L) {
            this.pendingUIUpdateFlags = pendingFlags and updateFlags.inv()
            if (this.pendingUIUpdateFlags == 0L)
                // With nothing left pending the scheduled pass would do nothing, so it is
                // cancelled.
                this.updateUIOperation.cancel()
        }
        // Runs synchronously with only the requested flags; other pending flags still wait for the
        // scheduled pass.
        this.onUpdateUI(updateFlags)
    }

    /**
     * Get instance of [GlobalContext].
     */
    val globalContext : GlobalContext
        get() = GlobalContext.current()

    /**
     * Called to create activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // initialize global context
        GlobalContext.initialize(globalContextType, this)

        // call super
        super.onCreate(savedInstanceState)
    }

    /**
     * Callback for the result from requesting permissions.
     * Each result is forwarded to [GlobalContext].
     *
     * @param requestCode The request code passed when requesting permissions.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions,
     * either [PackageManager.PERMISSION_GRANTED] or [PackageManager.PERMISSION_DENIED].
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results are forwarded by index, so permissions and grantResults are taken to be the same
        // length.
        val globalContext = GlobalContext.current()
        for (i in permissions.indices)
            globalContext.notifyPermissionRequestResult(permissions[i], grantResults[i])
        return super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Schedule user interface update.
     * @param updateFlags Flags to indicate parts of user interface to update.
     */
    @AccessOnDependencyThread
    protected fun scheduleUpdateUI(updateFlags: Long) {
        this.verifyAccess()
        val pendingFlags = this.pendingUIUpdateFlags
        // No reschedule when every requested bit is already pending; a zero mask always returns
        // here.
        if ((pendingFlags and updateFlags) == updateFlags)
            return
        this.pendingUIUpdateFlags = (pendingFlags or updateFlags)
        this.updateUIOperation.schedule(DispatcherPriority.LAYOUT)
    }

    /**
     * Called to update user interface.
     * @param updateFlags Flags to indicate parts of user interface to update.
     */
    @AccessOnDependencyThread
    protected open fun onUpdateUI(updateFlags : Long) {

    }

    // Private fields
    private val globalContextType : Class<out GlobalContext>
}
