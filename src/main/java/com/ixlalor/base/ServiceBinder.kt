package com.ixlalor.base

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.lang.reflect.UndeclaredThrowableException

/**
 * Base class for all service binders.
 */
open class ServiceBinder<TService> : BasicThreadDependentObject, HandlerObject {

    // Private data class
    private data class ServiceCallbackInfo<TService>(
            val handler: Handler,
            val callback: (TService) -> Unit)


    // Companion objects
    companion object {
        /**
         * Get service object.
         */
        @JvmStatic
        fun <TService> getService(binder: ServiceBinder<out TService>?): TService? = binder?.getService()
    }


    // Private Fields
    private var connectionTimeout: Long = 0L
    /**
     * Posted only when the timeout is positive; the check here guards a callback still queued when
     * the timeout is not positive.
     */
    private val connectionTimeoutCallback = Runnable {
        if (this.connectionTimeout > 0)
            this.onServiceConnectionTimeout()
    }
    /**
     * Starts true; disconnect() clears it so a later death or disconnection does not reconnect.
     */
    private var isConnectionNeeded = true
    private val handler = Handler()
    override fun getHandler(): Handler = this.handler
    @Volatile private var service: TService? = null
    @Volatile private var serviceWrapper: TService? = null
    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (service == null)
                return
            this@ServiceBinder.onServiceConnected(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            this@ServiceBinder.onServiceDisconnected()
        }
    }
    private val serviceDiedCallback = Runnable {
        this.onServiceDied()
    }
    /**
     * Every wrapper call reads the current stub, so after disconnection the wrapper returns null
     * (or zero/false for a primitive return type) instead of reaching a stale binder.
     */
    private val serviceInvocationHandler = InvocationHandler { _: Any, method: Method?, args: Array<out Any>? ->
        val service = this.service
        if (service === null || method === null)
            return@InvocationHandler method?.let { defaultValueOf(it.returnType) }
        if (args != null)
            this.invokeServiceMethod(service, method, *args)
        else
            this.invokeServiceMethod(service, method)
    }
    private val serviceIntent: Intent
    private val serviceWrapperCallbacks = ArrayList<ServiceCallbackInfo<TService>>()


    /**
     * Initialize new ServiceBinder instance.
     * @param connectionTimeout Timeout of connecting with server in millisecond.
     * @param connectNow Whether to connect to service immediately or not.
     */
    constructor(context: Context, intent: Intent, serviceType: Class<TService>, connectionTimeout: Long, connectNow: Boolean = true) : super("ServiceBinder") {
        // save parameters
        this.context = context
        this.connectionTimeout = connectionTimeout
        this.serviceIntent = intent
        this.serviceType = serviceType

        // start connection
        if (connectNow)
            this.connect()
    }


    /**
     * Initialize new ServiceBinder instance without connection timeout.
     */
    constructor(context: Context, intent: Intent, serviceType: Class<TService>) : this(context, intent, serviceType, -1)


    /**
     * Connect to service.
     * @return True if connection established or in-progress.
     */
    fun connect(): Boolean {
        this.verifyAccess()
        // Already connected or connecting counts as success, so repeated calls bind only once.
        if (isConnected || this.isConnecting)
            return true
        if (this.isReleased)
            return false
        this.isConnectionNeeded = true
        try {
            this.isConnecting = true
            Log.d(TAG, "connect() - Connect to ${this.serviceType.simpleName}")
            // A failure inside bindService is caught below and resets isConnecting.
            this.context.bindService(this.serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE)
            if (this.connectionTimeout > 0)
                this.handler.postDelayed(this.connectionTimeoutCallback, this.connectionTimeout)
        }
        catch (ex: Throwable) {
            this.isConnecting = false
            Log.e(TAG, "connect() - Failed to connect to ${this.serviceType.simpleName}", ex)
            return false
        }
        return true
    }


    /**
     * Context object.
     */
    val context: Context


    /**
     * Disconnect from service.
     */
    fun disconnect() {
        this.verifyAccess()
        if (this.isReleased)
            return
        this.isConnectionNeeded = false
        if (this.connectionTimeout > 0)
            this.handler.removeCallbacks(this.connectionTimeoutCallback)
        // Nothing was bound, so unbindService is skipped; pending callbacks stay queued.
        if (!this.isConnecting && !this.isConnected)
            return
        try {
            Log.d(TAG, "disconnect() - Disconnect from ${this.serviceType.simpleName}")
            this.context.unbindService(this.serviceConnection)
        }
        catch (ex: Throwable) {
            Log.w(TAG, "disconnect() - Error occurred while disconnecting", ex)
        }
        this.isConnecting = false
        this.service = null
        this.serviceWrapper = null
        // Callbacks waiting for the service are posted with a null wrapper.
        this.notifyServiceCallbacks()
    }


    /**
     * Service type.
     */
    val serviceType: Class<TService>


    /**
     * Get service instance, or get notified when service is available. If user calls this from background thread, the callback will be dispatched in that thread.
     * @param callback Callback to notify when service is available.
     */
    fun getService(callback: (service: TService) -> Unit) {
        // check state
        val service = this.serviceWrapper
        // Already connected: the callback runs at once on the calling thread rather than being
        // posted.
        if (service !== null) {
            callback(service)
            return
        }

        // setup callback
        val handler = if (Looper.myLooper() !== null) Handler() else this.handler
        val connected = synchronized(this.serviceWrapperCallbacks) {
            val current = this.serviceWrapper
            if (current === null)
                this.serviceWrapperCallbacks.add(ServiceCallbackInfo<TService>(handler, callback))
            current
        }
        if (connected !== null)
            callback(connected)
    }


    /**
     * Get wrapper object of service instance. A wrapper object will be returned to disallow checking service connection and notify about service disconnection.
     * @return Wrapper object or null if service is not available.
     */
    fun getService(): TService? = this.serviceWrapper


    /**
     * Invoke method of service.
     * @param method Method from service.
     * @param args Arguments.
     */
    protected open fun invokeServiceMethod(service: TService, method: Method, vararg args: Any?): Any? {
        try {
            return method.invoke(service,*args)
        }
        catch (ex: Throwable) {
            var innerEx = ex

            // Proxy calls may wrap a checked exception; unwrap it so callers see the exception
            // from the service method.
            if (innerEx is UndeclaredThrowableException)
                innerEx = innerEx.undeclaredThrowable ?: innerEx
            if (innerEx is InvocationTargetException)
                innerEx = innerEx.cause ?: innerEx

            // A dead binder triggers onServiceDied on the dependency thread, posting there if
            // called elsewhere, then rethrows.
            if (innerEx is DeadObjectException) {
                Log.e(TAG, "invokeServiceMethod() - Service died when calling ${this.serviceType.simpleName}.${method.name}", innerEx)
                if (this.isDependencyThread)
                    this.onServiceDied()
                else
                    this.handler.post(this.serviceDiedCallback)
                throw innerEx
            }
            else if (innerEx is RemoteException)
                // Other remote errors are rethrown as their cause when one is present.
                throw (innerEx.cause ?: innerEx)

            throw innerEx
        }
    }


    /**
     * Check whether service is connected or not.
     * @return True if already connected, otherwise False.
     */
    val isConnected
        get() = (this.serviceWrapper !== null)


    /**
     * Check whether we are connecting to service or not.
     * @return True if connection in-progress, otherwise False.
     */
    @Volatile var isConnecting = false
        private set


    /**
     * Check whether we have been released or not.
     * @return Released or not.
     */
    @Volatile var isReleased = false
        private set


    /**
     * Notify all registered callbacks.
     */
    private fun notifyServiceCallbacks() {
        synchronized(this.serviceWrapperCallbacks) {
            for (info in this.serviceWrapperCallbacks) {
                val callback = info.callback
                // service wrapper may be null when connection failed or was closed
                @Suppress("UNCHECKED_CAST")
                info.handler.post { callback(this.serviceWrapper as TService) }
            }
            // Each callback fires once; later waiters must register again.
            this.serviceWrapperCallbacks.clear()
        }
    }


    /**
     * Default value returned for a method return type when the service is unavailable.
     */
    private fun defaultValueOf(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        java.lang.Character.TYPE -> '\u0000'
        java.lang.Byte.TYPE -> 0.toByte()
        java.lang.Short.TYPE -> 0.toShort()
        java.lang.Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        java.lang.Float.TYPE -> 0f
        java.lang.Double.TYPE -> 0.0
        else -> null
    }


    /**
     * Called when binder is connected to service.
     * @param binder Communication interface to service.
     */
    protected open fun onServiceConnected(binder: IBinder) {
        // check state
        if (this.isReleased)
            return
        this.isConnecting = false
        if (this.connectionTimeout > 0)
            this.handler.removeCallbacks(this.connectionTimeoutCallback)
        Log.d(TAG, "onServiceConnected() - ${this.serviceType.simpleName} connected")

        // get service stub
        try {
            // Looks up the generated nested Stub class of the service interface and calls
            // asInterface, for example IFoo resolves IFoo$Stub.
            this.service = this.serviceType.name.let {
                val stubClass = Class.forName(it + "\$Stub")
                val method = stubClass.getMethod("asInterface", IBinder::class.java)
                method.invoke(null, binder) as TService
            }
            // Callers get a proxy, not the stub, so every call goes through invokeServiceMethod.
            this.serviceWrapper = Proxy.newProxyInstance(this.serviceType.classLoader, arrayOf(this.serviceType), this.serviceInvocationHandler) as TService
            this.notifyServiceCallbacks()
        }
        catch (ex: Throwable) {
            // On failure the callbacks already posted are not posted again and the stub may stay
            // set while the wrapper is unset.
            Log.e(TAG, "onServiceConnected() - Failed to get interface for ${this.serviceType.simpleName}", ex)
            return
        }

        // call virtual method
        this.serviceWrapper?.let {
            this.onServiceConnected(it)
        }
    }


    /**
     * Called when binder connecting to server timed out.
     */
    protected open fun onServiceConnectionTimeout() {
        Log.w(TAG, "onServiceConnectionTimeout()")
        // Waiting callbacks get a null wrapper; the binding itself is left in progress.
        this.notifyServiceCallbacks()
    }


    /**
     * Called when a service died. Reconnect immediately.
     */
    protected open fun onServiceDied() {
        // check state
        if (this.isReleased)
            return

        // disconnect
        Log.e(TAG, "onServiceDied()")
        // Unbinding can throw when nothing is bound; this is ignored because the state is reset
        // anyway.
        try { this.context.unbindService(this.serviceConnection) } catch (_: Throwable) { }
        this.isConnecting = false
        this.service = null
        this.serviceWrapper = null

        // connect again
        if (this.isConnectionNeeded)
            // Reconnects immediately; pending callbacks stay queued until the new connection
            // completes.
            this.connect()
        else
            this.notifyServiceCallbacks()
    }


    /**
     * Called when service disconnected. Reconnect after 500 ms if connection is still needed.
     */
    protected open fun onServiceDisconnected() {
        // check state
        if (this.isReleased)
            return

        // disconnect
        Log.e(TAG, "onServiceDisconnected()")
        try { this.context.unbindService(this.serviceConnection) } catch (_: Throwable) { }
        this.isConnecting = false
        this.service = null
        this.serviceWrapper = null

        // connect again
        if (this.isConnectionNeeded) {
            // Unlike onServiceDied, reconnection waits 500 ms; callbacks stay queued meanwhile.
            this.handler.postDelayed({
                this.connect()
            }, 500)
        }
        else
            this.notifyServiceCallbacks()
    }


    /**
     * Called when service interface is available.
     * @param service Wrapper object of service.
     */
    protected open fun onServiceConnected(service: TService) { }


    /**
     * Release.
     */
    fun release() {
        this.verifyAccess()
        if (this.isReleased)
            return
        // Disconnect before setting the released flag, because disconnect() returns early once
        // released.
        this.disconnect()
        this.isReleased = true
    }
}
