package com.ixlalor.base

import android.content.Context
import android.content.pm.PackageManager
import java.security.SecureRandom
import kotlin.math.roundToInt

/**
 * Global[Context] class.
 * @param context Real Android [Context] object.
 */
@Suppress("LeakingThis")
open class GlobalContext (context : Context) : BaseApplication(context) {

    // Private fields
    private val grantedPermissions = HashSet<String>()
    /**
     * Tokens stay here until verifyOneTimeToken consumes them; a token that is never verified is
     * never removed.
     */
    private val oneTimeTokens = mutableSetOf<String>()

    /**
     * Called to check whether given permission is granted or not.
     * @param permission Permission to check.
     * @return [PackageManager.PERMISSION_GRANTED] or [PackageManager.PERMISSION_DENIED].
     */
    override fun checkSelfPermission(permission: String): Int {
        // The result is forwarded before it is returned, so any call also refreshes the granted
        // set and can raise a permission event.
        val permissionRequestResult = super.checkSelfPermission(permission)
        notifyPermissionRequestResult(permission, permissionRequestResult)
        return permissionRequestResult
    }

    /**
     * Generate new one time token.
     * The length of token in current implementation is 8.
     */
    @ThreadSafe
    fun generateOneTimeToken() : String  {
        val r = SecureRandom()
        val sb = StringBuilder().apply {
            for (idx in 1..8) {
                // Each letter is 'a' plus a rounded value in 0..25, so it always falls in
                // 'a'..'z'; rounding gives the two end letters half the weight of the others.
                append(('a'.toInt() + (r.nextDouble() * 25).roundToInt()).toChar())
            }
        }
        // Duplicates are not detected: an equal token just leaves one entry in the set, and the
        // first verify consumes it.
        return sb.toString().also { synchronized(oneTimeTokens) { oneTimeTokens.add(it) } }
    }

    /**
     * Notify the latest permission request result.
     * @param permission Permission name. See [android.Manifest.permission].
     * @param result Request result.
     */
    fun notifyPermissionRequestResult(permission: String, result: Int) {
        // The granted set is touched only on the dependency thread; calls from other threads are
        // re-posted there and return at once.
        if (!isDependencyThread()) {
            dispatcher.post(permission, result, this::notifyPermissionRequestResult)
            return
        }
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Events fire only on a change: repeating a grant, or denying a permission never
            // granted, raises nothing.
            if (grantedPermissions.add(permission))
                onPermissionGranted(permission)
        }
        else if (grantedPermissions.remove(permission))
            onPermissionDenied(permission)
    }

    /**
     * Called as a part of [release] before freeing all referenced resources.
     */
    protected final override fun onRelease() {
    }

    /**
     * Create and perform basical initialization.
     */
    override fun onCreate() {
        // Monitor all threads
        ThreadMonitor.prepare()
        // Monitoring starts before super.onCreate() so the creating thread is already tracked
        // during base initialization.
        ThreadMonitor.startMonitorCurrentThread()

        // Call super
        super.onCreate()

        // Check permission at first
        val permissionSet = HashSet<String>().apply {
            // The set removes duplicates, so each listed permission is checked once and starts at
            // most one grant event.
            onPrepareInitPermissionCheckList(this)
        }
        for (permission in permissionSet) {
            checkSelfPermission(permission)
        }
    }

    /**
     * Called when permission has been denied by user.
     * @param permission Permission name.
     */
    @AccessOnDependencyThread
    protected open fun onPermissionDenied(permission: String) {
        raise(EVENT_PERMISSION_DENIED, PermissionEventArgs(permission))
    }

    /**
     * Called when permission has been granted by user.
     * @param permission Permission name.
     */
    @AccessOnDependencyThread
    protected open fun onPermissionGranted(permission: String) {
        raise(EVENT_PERMISSION_GRANTED, PermissionEventArgs(permission))
    }

    /**
     * Called when preparing to do initial permission check.
     * Sub-class can add permission name to list for initial permission check.
     * @param permissions List to collect permission name.
     */
    @AccessOnDependencyThread
    protected open fun onPrepareInitPermissionCheckList(permissions: MutableSet<String>) {
        // don't do permission check here
    }

    /**
     * Global context cannot be released, so this always throws.
     */
    @AccessOnDependencyThread
    final override fun release(): Nothing  {
        throw RuntimeException("Cannot release global context")
    }

    /**
     * Verify and consume the given one time token.
     */
    fun verifyOneTimeToken(token : String) : Boolean {
        // remove() makes the check single-use: a second call with the same token returns false.
        return synchronized(oneTimeTokens) { oneTimeTokens.remove(token) }
    }

    companion object {

        /**
         * Tag.
         */
        const val TAG = "GlobalContext"

        /**
         * Event raised when permission has been denied.
         */
        @JvmField
        val EVENT_PERMISSION_DENIED = EventKey("PermissionDenied", PermissionEventArgs::class.java, GlobalContext::class.java)

        /**
         * Event raised when permission has been granted.
         */
        @JvmField
        val EVENT_PERMISSION_GRANTED = EventKey("PermissionGranted", PermissionEventArgs::class.java, GlobalContext::class.java)

        // Static fields.
        @Volatile private var current : GlobalContext? = null

        /**
         * Get current global context instance.
         */
        @JvmStatic
        fun current() : GlobalContext {
            return current(GlobalContext::class.java)
        }

        /**
         * Cast the current global context instance to the type which was initialized.
         */
        @JvmStatic
        fun <T: GlobalContext> current(contextType : Class<T>) : T {
            // get internal instance
            val internalInstance = current
            // isInstance() is false for null, so a missing instance falls through to the null
            // check below.
            if (contextType.isInstance(internalInstance))
                return contextType.cast(internalInstance)

            if (current == null)
                throw RuntimeException("No global context instance")
            else {
                val currentCntType = current?.javaClass?.simpleName
                val targetCntType = contextType.simpleName
                val errorMsg = "Cannot cast global context from $currentCntType to $targetCntType"
                throw RuntimeException(errorMsg)
            }
        }

        /**
         * Initialize global context.
         * @param contextType Context type to initialize.
         * @param context Real Android [Context] object.
         */
        @JvmStatic
        fun initialize(contextType: Class<out GlobalContext>, context: Context) {
            // check if current is initialized
            if (current == null) {
                // Double-checked locking: the volatile read skips the lock once initialized, and
                // the second check stops two threads both creating an instance.
                synchronized(GlobalContext::class.java) {
                    if (current == null) {

                        val globalContext = try {
                            Log.w(TAG, "initialize() - Create ${contextType.simpleName}")
                            // The chosen type needs a public constructor that takes exactly one
                            // Context.
                            contextType.getConstructor(Context::class.java).newInstance(context)
                        } catch(e: Throwable) {
                            Log.e(TAG, "initialize() - Failed to initialize", e)
                            // Creation failure is only logged; current stays null, so later
                            // current() calls throw "No global context instance".
                            return
                        }
                        Log.w(TAG, "initialize() - Instance created")
                        globalContext.onCreate()
                        Log.w(TAG, "initialize() - Initialization completed")
                        // Published only after onCreate() finishes, so other threads never see a
                        // half-built instance.
                        current = globalContext
                    }
                }
            }
            // A later call with an unrelated type throws even though an instance exists; a
            // supertype of the live instance is accepted.
            if (!contextType.isAssignableFrom(current!!.javaClass)) {
                val currentCntType = current?.javaClass?.simpleName
                val errorMsg = "Global context has already been initialized as $currentCntType"
                throw RuntimeException(errorMsg)
            }
        }
    }
}
