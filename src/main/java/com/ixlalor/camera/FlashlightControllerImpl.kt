/*
 * Reference-counts flashlight requests and switches the light on for the first open handle and off
 * when the last one closes. turnOn refuses while DeviceStateManager reports a disable reason for
 * the current media type. Otherwise it drives the light either through messages to a bound camera
 * service, once that service has replied that it supports the flashlight, or by forcing the torch
 * on through FlashCamera. onInitialize looks up the state manager and binds the service when the
 * feature is enabled. onDeinitialize closes every open handle before unbinding.
 */
package com.ixlalor.camera

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature

/**
 * Implementation of [FlashlightController].
 */
class FlashlightControllerImpl private constructor(cameraActivity: CameraActivity)
	: CameraActivityComponent("Flashlight controller", cameraActivity), FlashlightController {

	// Builder.
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.LOW, FlashlightControllerImpl::class) {
		// Create component.
		override fun create(cameraActivity: CameraActivity): Component = FlashlightControllerImpl(cameraActivity)
	}


	// Private class for handling messages from camera service.
	private class CameraServiceCallbackHandler(controller: FlashlightControllerImpl) : Handler() {

		// Fields
		@Volatile var controller : FlashlightControllerImpl? = controller


		// Handle message.
		override fun handleMessage(msg: Message) {
			// onDeinitialize clears controller, so a message that arrives after teardown is
			// skipped instead of reaching a deinitialized controller.
			controller?.onHandleCameraServiceMessage(msg)
		}
	}


	// Fields
	private val cameraServiceCallbackHandler = CameraServiceCallbackHandler(this)
	/**
	 * Sent as replyTo so the service's answers reach handleMessage, which runs on the looper of
	 * the thread that built the handler.
	 */
	private val cameraServiceCallbackMessenger = Messenger(cameraServiceCallbackHandler)
	/**
	 * Non-null only from connection until disconnection or deinitialization; sends go through ?.
	 * so a null skips the message silently.
	 */
	private var cameraServiceMessenger: Messenger? = null
	private var deviceStateManager: DeviceStateManager? = null
	/**
	 * Held while the torch is forced on directly through FlashCamera; it stays INVALID otherwise.
	 */
	private var flashCameraForceTorchOnHandle = Handle.INVALID
	/**
	 * Set only by a SERVICE_MSG_RESULT_SUPPORTED_STATE reply; until then turnOn falls back to the
	 * FlashCamera path.
	 */
	private var isCameraServiceFlashlightSupported = false
	/**
	 * Two turnOn calls followed by one turnOff leave one entry here, so the light stays on.
	 */
	private val turnOnHandles = ArrayList<Handle>()


	// Called when camera service is connected.
	@AccessOnDependencyThread
	private fun onCameraServiceConnected(service: IBinder) {
		Log.v(TAG, "onCameraServiceConnected()")

		// keep messenger
		this.cameraServiceMessenger = Messenger(service)

		// check supported states
		try {
			// arg1 names the state being queried; the answer is expected back in arg2 of a
			// SERVICE_MSG_RESULT_SUPPORTED_STATE message.
			val msg = Message.obtain(null, SERVICE_MSG_CHECK_SUPPORTED_STATE, SERVICE_SUPPORTED_STATE_FLASHLIGHT, 0);
			// Without replyTo the service has no messenger to answer on.
			msg.replyTo = this.cameraServiceCallbackMessenger;
			this.cameraServiceMessenger?.send(msg);
		}
		catch (ex: Throwable) {
			Log.e(TAG, "onCameraServiceConnected() - Failed to check flashlight supporting state", ex);
		}
	}


	// Notify that camera service is disconnected unexpectedly.
	@AccessOnDependencyThread
	private fun onCameraServiceDisconnected() {
		// A repeated callback, or one after onDeinitialize cleared the messenger, does nothing.
		if (cameraServiceMessenger == null)
			return

		this.cameraServiceMessenger = null
		// Resetting this sends later turnOn calls down the FlashCamera path instead of to a
		// service that is gone.
		this.isCameraServiceFlashlightSupported = false
		Log.w(TAG, "onCameraServiceDisconnected() - Service disconnected unexpectedly")
	}


	// Called when deinitializing.
	@AccessOnDependencyThread
	override fun onDeinitialize() {
		// switch off flashlight if it is still on
		for (handle in ArrayList(this.turnOnHandles))
			// Iterates over a copy because turnOff removes entries from turnOnHandles; closing the
			// last one switches the light off.
			this.turnOff(handle)

		// unbind camera service
		try {
			// Detaching first keeps an already queued reply from acting on this controller after
			// unbinding.
			this.cameraServiceCallbackHandler.controller = null
			this.cameraServiceMessenger = null
			// unbindService throws IllegalArgumentException when the controller never bound, for
			// example with the feature off; the empty catch absorbs that.
			this.onePlusCamera.context.unbindService(this.cameraServiceConnection)
		}
		catch (ex: Throwable) {
		}

		// call super
		super.onDeinitialize()
	}


	/// Connection to camera service.
	private val cameraServiceConnection = object : ServiceConnection{
		override fun onServiceDisconnected(name: ComponentName?) {
			onCameraServiceDisconnected();
		}

		override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
			// A null binder leaves the messenger null and support false.
			if (service != null)
				onCameraServiceConnected(service)
		}
	}


	// Handling message from camera service.
	@AccessOnDependencyThread
	private fun onHandleCameraServiceMessage(msg: Message) {
		when (msg.what) {
			SERVICE_MSG_RESULT_SUPPORTED_STATE -> {
				// A non-zero arg2 means supported; any other msg.what is ignored.
				this.isCameraServiceFlashlightSupported = msg.arg2 != 0
				Log.d(TAG, "onHandleCameraServiceMessage() - Flashlight supporting state: " + this.isCameraServiceFlashlightSupported)
			}
		}
	}


	// Called when initializing.
	@AccessOnDependencyThread
	override fun onInitialize() {

		// call super
		super.onInitialize()

		// find DeviceStateManager
		this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, DeviceStateManager::class.java, object : ComponentSearchCallback<Any>{
			override fun onComponentFound(component: Any) {
				// The lookup is asynchronous; until it completes, turnOn sees null flags and
				// returns INVALID.
				deviceStateManager = component as DeviceStateManager
			}
		})

		// check camera service feature
		if (FEATURE_ENABLE_BY_CAMERA_SERVICE.isTrue) {
			// bind to camera service
			val intent = Intent();
			intent.setComponent(ComponentName("com.ixlalor.camera.service", "com.ixlalor.camera.service.CameraService"));
			try {
				Log.v(TAG, "onInitialize() - Binding to camera service")
				// BIND_AUTO_CREATE starts the service if needed; the result arrives later through
				// cameraServiceConnection.
				this.onePlusCamera.context.bindService(intent, this.cameraServiceConnection, Context.BIND_AUTO_CREATE);
			} catch (ex: Throwable) {
				Log.e(TAG, "onInitialize() - Failed to bind to camera service", ex)
			}
		}
	}



	/**
	 * Turn off flashlight.
	 */
	@AccessOnDependencyThread
	private fun turnOff(handle: Handle) {
		this.verifyAccess()
		// The handle must be present and the last one; an unknown or already closed handle has no
		// effect.
		if (this.turnOnHandles.remove(handle) && this.turnOnHandles.isEmpty()) {
			if (this.isCameraServiceFlashlightSupported) {
				try {
					Log.d(TAG, "turnOff() - Send message to service");
					// arg1 is 0 here and 1 in turnOn.
					this.cameraServiceMessenger?.send(Message.obtain(null, SERVICE_MSG_FLASHLIGHT, 0, 0))
				}
				catch (ex: Throwable) {
					Log.e(TAG, "turnOff() - Failed to send message", ex);
				}

				// close flash camera
				if (this.flashCameraForceTorchOnHandle.isValid)
					// Both branches close the forced torch, so one acquired before support was
					// reported is released either way.
					this.flashCameraForceTorchOnHandle = this.flashCameraForceTorchOnHandle.close()
			}
			else {
				// close flash camera
				if (this.flashCameraForceTorchOnHandle.isValid)
					this.flashCameraForceTorchOnHandle = this.flashCameraForceTorchOnHandle.close()
			}
		}
	}


	/**
	 * Turn on flashlight.
	 * @param flags Operation flags.
	 * @return On handle of flash light; [Handle.INVALID] if flash light cannot be turned on.
	 */
	@AccessOnDependencyThread
	override fun turnOn(flags: Int): Handle {
		this.verifyAccess()

		// check capture mode
		val disableFlag = if (mediaType == MediaType.PHOTO)
			deviceStateManager?.disableFlashPhotoReasonFlags
		else
			deviceStateManager?.disableFlashVideoReasonFlags
		// Zero means no disable reason. With flags 4, or with no manager found yet, turnOn returns
		// INVALID and records nothing.
		if (disableFlag == null || disableFlag != 0)
			return Handle.INVALID

		// check handle
		val turnOnHandle = SimpleHandle("FlashlightTurnOnHandle") { handle -> turnOff(handle) }
		// The handle's close callback calls turnOff with itself.
		this.turnOnHandles.add(turnOnHandle)
		// Only the first handle switches the light on; later ones just raise the count.
		if (this.turnOnHandles.size == 1) {

			if (this.isCameraServiceFlashlightSupported) {
				try {
					Log.d(TAG, "turnOn() - Send message to service");
					this.cameraServiceMessenger?.send(Message.obtain(null, SERVICE_MSG_FLASHLIGHT, 1, 0))
				}
				catch (ex: Throwable) {
					// A failed send is only logged; the handle is still returned and counted.
					Log.e(TAG, "turnOn() - Failed to send message", ex);
				}
			}
			else {
				// Keeps a torch handle that is still held instead of acquiring another.
				if (this.flashCameraForceTorchOnHandle.isInvalid) {
					// A missing camera, a missing interface or a null result leaves INVALID,
					// though the returned handle still counts.
					this.flashCameraForceTorchOnHandle = (this.camera?.asInterface(FlashCamera::class.java) as? FlashCamera)?.forceTorchOn() ?: Handle.INVALID
				}
			}
		}
		return  turnOnHandle
	}


	/** Constants. */
	companion object {

		// Constants
		private const val SERVICE_MSG_CHECK_SUPPORTED_STATE = -1260010
		/**
		 * These codes and arguments form the message protocol with the camera service, so both
		 * sides must use the same values.
		 */
		private const val SERVICE_MSG_RESULT_SUPPORTED_STATE = -1260060
		private const val SERVICE_MSG_FLASHLIGHT = -1260100
		private const val SERVICE_SUPPORTED_STATE_FLASHLIGHT = 30100


		/** Whether to control flashlight by camera service or not. */
		private val FEATURE_ENABLE_BY_CAMERA_SERVICE = Feature.create("FlashlightController.EnableByCameraService")
	}
}
