package com.ixlalor.camera

import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.verifyAccess
import com.ixlalor.camera.OnePlusCamera.StartMode
import com.ixlalor.camera.settings.LegalActivity
import com.ixlalor.camera.ui.KeyEventHandler
import com.ixlalor.threading.UniqueDispatcherOperation
import java.lang.ref.WeakReference

open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera
{
    
    // Base handle class.
    private abstract class InternalHandle(name: String) : Handle(name)
    {

        // Complete closing.
        fun complete()
        {
            // Finishes closing directly, skipping the usual close path, so that onClose is not
            // triggered again.
            this.closeDirectly()
        }
    }
	    
    // Disable capture UI handle.
    private inner class CaptureUIDisablingHandle(reason: String, val flags: Int) : InternalHandle("DisableCaptureUI: " + reason + " (" + SystemClock.elapsedRealtime() + ")")
    {

        override fun onClose(flags: Int)
        {
            // Closing this handle gives its disable request back to the activity. Capture UI
            // returns only once every such handle has been closed.
            this@CameraActivity.enableCaptureUI(this)
        }
    }

    private inner class GyroscopeHandle(val callback: (FloatArray, Long) -> Unit) : InternalHandle("Gyroscope") {

        override fun onClose(flags: Int) {
            // Unregisters this handle's callback. Gyroscope data continues only as long as other
            // handles stay open.
            disableGyroscope(this)
        }
    }

	// Hydrogen specific permission dialog fragment.
    class HydrogenSpecificPermissionDialogFragment : DialogFragment()
	{
        // Create dialog.
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = getActivity().let{activity ->        
            val locationManager = (activity as CameraActivity).locationManager
			val view = activity.getLayoutInflater().inflate(R.layout.dialog_permission_description, null)
			val contentTextView = view.findViewById<TextView>(R.id.permission_content)
			
			val privacyLabel = getActivity().getString(R.string.permission_dialog_request_entering_privacy)
            val text = getActivity().getString(R.string.permission_dialog_request_entering_concept,privacyLabel)

			val privacyClickSpan: ClickableSpan = object : ClickableSpan() {
				override fun onClick(view: View) {
					val intent = Intent()
					intent.setClass((getActivity()), LegalActivity::class.java)
					// SINGLE_TOP reuses LegalActivity when it is already on top, so repeated taps
					// do not stack several copies.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
					startActivity(intent)
				}
			} 

			val spanned = SpannableStringBuilder(text)			
        	// Builds the clickable range from where the privacy label appears inside the formatted
        	// text. If a translation leaves the label out, indexOf returns -1 and setSpan will
        	// throw.
        	val startIndex = text.indexOf(privacyLabel)
        	val endIndex = startIndex + privacyLabel.length
        	// SPAN_EXCLUSIVE_EXCLUSIVE stops text inserted at either edge from becoming part of
        	// the link.
        	val flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE		
			spanned.setSpan(privacyClickSpan,startIndex,endIndex, flags)	
			contentTextView.text = spanned
			// Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan,
			// so the link would never open.
			contentTextView.movementMethod = LinkMovementMethod.getInstance()   

			val dialog = AlertDialog.Builder(getActivity())
				.setTitle(R.string.permission_dialog_request_entering_title)
				.setView(view)
				.setPositiveButton(R.string.permission_dialog_request_entering_positive,{ dialog, which ->
						CameraApp.current().notifyHydrogenSpecificPermissionGranted()
						(getActivity() as CameraActivity).requestRequiredPermissions()
						// This uses state-loss dismissal because the permission request above can
						// start system UI that saves the activity state first.
						dismissAllowingStateLoss()
					})
				.setNegativeButton(R.string.permission_dialog_request_entering_disagree_notice,{ dialog, which ->
						locationManager?.setSavingLocationOn(false)
						// The fragment manager can be null once the fragment is detached. In that
						// case the follow-up dialog is silently skipped.
						getFragmentManager()?.let {
		    				// The follow-up dialog cannot be cancelled, so the user has to
		    				// acknowledge it explicitly.
		    				val okDialog = BasicFunctionDialogFragment().apply{setCancelable(false)} 
							okDialog.show(it, "RequestHydrogenPermission")
						}
						dismissAllowingStateLoss()
					})				
				.setCancelable(false)
				.create()					
        
			// Together with setCancelable(false), this means the dialog can only be closed through
			// one of its two buttons.
			dialog.setCanceledOnTouchOutside(false)
			dialog
		}
    }
    
    // Handle for extra key event handler.
    private inner class KeyEventHandlerHandle(val handler: KeyEventHandler) : InternalHandle("KeyEventHandler")
    {

        // Key codes of ignored key events.
        val ignoredKeyEvents = HashSet<Int>()

        override fun onClose(flags: Int)
        {
            // Removes this handler, including its ignoredKeyEvents set, from the activity's key
            // event chain.
            this@CameraActivity.unregisterKeyEventHandler(this)
        }
    }

    // Handle for locking device rotation.
    private inner class RotationLockHandle(val rotation: Rotation) : InternalHandle("LockRotation")
    {

        override fun onClose(flags: Int)
        {
            // Releases this lock. The rotation is only freed again once the activity has no
            // remaining locks.
            this@CameraActivity.unlockRotation(this)
        }
    }

    // Handle for notification.
    private inner class NotificationHandle(val id: Int) : InternalHandle("Notification")
    {

        override fun onClose(flags: Int)
        {
            // Closing the handle cancels the notification that has this id.
            this@CameraActivity.cancelNotifiedNotification(id)
        }
    }

    // Handle for camera settings.
    private inner class SettingsHandle(val settings: CameraSettings) : InternalHandle("Settings")
    {

        override fun onClose(flags: Int)
        {
            // Removes the settings object from the activity when the handle is closed.
            this@CameraActivity.removeSettings(this)
        }
    }

    // Handle of toast.
    private inner class ToastHandle : InternalHandle("Toast")
    {

        override fun onClose(flags: Int)
        {
            // Hides the toast only if this handle still owns the one being shown.
            this@CameraActivity.hideToast(this)
        }
    }

    // Handle for wake lock
    private inner class WakeLockHandle : InternalHandle("WakeLock")
    {

        override fun onClose(flags: Int)
        {
            // Releases this handle's share of the wake lock.
            this@CameraActivity.releaseWakeLock(this)
        }
    }

    companion object
    {

        // Constants.
        // Intent action
        var ACTION_START_PINHOLE = "android.intent.action.oplus.ACTION_START_PINHOLE"
            // The setter is private, so only the companion object can change this action string.
            private set
        var ACTION_STOP_PINHOLE = "android.intent.action.oplus.ACTION_STOP_PINHOLE"
            private set
        val ACTION_STOP_VOICE_RECORDING = "com.ixlalor.camera.action.STOP_VOICE_RECORDING"
        val ACTION_ONEKEY_CLEAR = "oneplus.intent.action.ONEKEY_CLEAR"
        val EXTRA_CLEANER_PACKAGE = "oneplus.intent.extra.CLEANER_PACKAGE"
        val EXTRA_GALLERY_OPEN_PROVIDER = "oneplus.intent.extra.GALLERY_OPEN_PROVIDER"
        val EXTRA_GALLERY_OPLUS_PACKAGE = "oneplus.intent.extra.GALLERY_OPEN"
        val EXTRA_GALLERY_OPLUSOS_PACKAGE = "oneplus.intent.extra.GALLERY_OPEN_PROVIDER"

        // Log current instance count.
        internal fun checkInstances()
        {
            // Reading instanceCount also removes collected references, so this log call prunes the
            // list as a side effect.
            Log.d(CameraActivity::class.java.simpleName, "checkInstances() - Instance count: ${this.instanceCount}")
        }

        // Enumerate all active instances.
        @AccessOnDependencyThread
        fun forEachActiveInstance(callback: CameraActivity.() -> Unit)
        {
            verifyAccess(CameraApp.current())
            // Walks from the newest entry back to the oldest, so the most recently added activity
            // gets the callback first. Entries whose activity was collected or already destroyed
            // are skipped without being removed here.
            for (i in this.instances.size - 1 downTo 0)
            {
                val instance = this.instances[i].get() ?: continue;
                if (instance.isDestroyed)
                    continue
                callback(instance)
            }
        }

        // Get camera activity instance count.
        @ThreadSafe
        val instanceCount: Int
            get()
            {
                // The lock is the list itself, so any other code that touches instances has to
                // synchronize on the same object to avoid racing with this removal.
                synchronized(instances)
                {
                    var count = 0
                    // Iterates in reverse so that removeAt(i) does not shift the indices that are
                    // still left to visit.
                    for (i in instances.size - 1 downTo 0)
                    {
                        val instance = instances[i]
                        if (instance.get() == null)
                            // Pruning collected references happens here under the lock, so reading
                            // the count is also what keeps the list from growing without bound.
                            instances.removeAt(i)
                        else
                            ++count
                    }
                    return count
                }
            }

		// Select start mode by intent.
        @JvmStatic
        fun selectStartMode(intent: Intent?): StartMode {
            val action = intent?.action

            val startMode = when (action) {
                MediaStore.INTENT_ACTION_VIDEO_CAMERA -> {
                    val extras = intent?.extras
                    // The android extra takes priority. The assistant extra is only the fallback
                    // default, so if both are present the android value wins. With no extras at
                    // all the result is false.
                    val isFrontCamera = extras?.getBoolean(
                            "android.intent.extra.USE_FRONT_CAMERA",
                            extras.getBoolean("com.google.assistant.extra.USE_FRONT_CAMERA", false)
                    ) ?: false
                    // Here the assistant mode key wins over the android key, which is the opposite
                    // order from the front-camera lookup. Null means no mode was requested and
                    // falls through to the else branch.
                    val cameraMode = extras?.getString(
                            "com.google.assistant.extra.CAMERA_MODE",
                            extras.getString("android.intent.extra.CAMERA_MODE")
                    )
                    Log.d("GlobalContext", "selectStartMode() - Video camera, use front camera : $isFrontCamera, mode : $cameraMode")

                    // SLOW_MOTION and SUPER_SLOW_MOTION both map to rear-camera slow motion,
                    // ignoring the front-camera flag. Only time-lapse respects that flag.
                    when (cameraMode) {
                        "TIME_LAPSE" -> if (isFrontCamera) StartMode.NORMAL_FRONT_TIMELAPSE else StartMode.NORMAL_TIMELAPSE
                        "SLOW_MOTION",
                        "SUPER_SLOW_MOTION" -> StartMode.NORMAL_SLOW_MOTION
                        else -> {
                            if (isFrontCamera) StartMode.NORMAL_FRONT_VIDEO
                            else StartMode.NORMAL_VIDEO
                        }
                    }
                }
                MediaStore.ACTION_VIDEO_CAPTURE -> {
                    StartMode.SERVICE_VIDEO
                }
                "com.ixlalor.camera.action.LAUNCH_IN_VIDEO" -> {
                    StartMode.NORMAL_VIDEO
                }
                "com.ixlalor.camera.action.LAUNCH_IN_SECURE_VIDEO" -> {
                    StartMode.SECURE_VIDEO
                }
                MediaStore.ACTION_IMAGE_CAPTURE -> {
                    StartMode.SERVICE_PHOTO
                }
                MediaStore.ACTION_IMAGE_CAPTURE_SECURE -> {
                    StartMode.SECURE_SERVICE_PHOTO
                }
                "com.ixlalor.camera.action.IMAGE_CAPTURE_ADVANCED" -> {
                    StartMode.SERVICE_PHOTO_ADVANCED
                }
                "com.ixlalor.camera.action.LAUNCH_IN_SECURE_SELFIE" -> {
                    StartMode.SECURE_FRONT_PHOTO
                }
                "com.ixlalor.camera.action.LAUNCH_IN_ULTRA_WIDE_LENS_SELFIE" -> {
                    StartMode.NORMAL_FRONT_PHOTO
                }
				"com.ixlalor.camera.action.LAUNCH_IN_BEST_OPTICAL_ZOOM" -> {
                    StartMode.NORMAL_PHOTO
                }
				"com.ixlalor.camera.action.LAUNCH_IN_MACRO" -> {
                    StartMode.NORMAL_MACRO_PHOTO
                }
				"com.ixlalor.camera.action.LAUNCH_IN_ULTRA_WIDE_LENS" -> {
                    StartMode.NORMAL_PHOTO
                }
				"com.ixlalor.camera.action.LAUNCH_IN_SELFIE" -> {
                    StartMode.NORMAL_FRONT_PHOTO
                }
				"com.ixlalor.camera.action.LAUNCH_IN_BOKEH" -> {
					StartMode.NORMAL_BOKEH	
				}
				"com.ixlalor.camera.action.LAUNCH_IN_FULL_SIZE_PHOTO" -> {
					StartMode.NORMAL_FULL_SIZE_PHOTO	
				}
				"com.ixlalor.camera.action.LAUNCH_IN_NIGHT" -> {
					StartMode.NORMAL_NIGHT	
				}
				"com.ixlalor.camera.action.LAUNCH_IN_MANUAL" -> {
					StartMode.NORMAL_MANUAL
				}
				MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE -> StartMode.SECURE_PHOTO
                MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA -> {
                    val extras = intent?.extras
                    val isFrontCamera = extras?.getBoolean(
                            "android.intent.extra.USE_FRONT_CAMERA",
                            extras.getBoolean("com.google.assistant.extra.USE_FRONT_CAMERA", false)
                    ) ?: false
                    val cameraMode = extras?.getString(
                            "com.google.assistant.extra.CAMERA_MODE",
                            extras.getString("android.intent.extra.CAMERA_MODE")
                    )
                    Log.d("GlobalContext", "selectStartMode() - Use front camera : $isFrontCamera, mode : $cameraMode")

                    // Any unrecognized mode string, or a null one, falls back to plain photo on
                    // the front or rear camera.
                    when (cameraMode) {
                        "SLOW_MOTION" -> StartMode.NORMAL_SLOW_MOTION
                        "TIME_LAPSE" -> if (isFrontCamera) StartMode.NORMAL_FRONT_TIMELAPSE else StartMode.NORMAL_TIMELAPSE
                        "SUPER_SLOW_MOTION" -> StartMode.NORMAL_SLOW_MOTION
                        "PORTRAIT" -> if (isFrontCamera) StartMode.NORMAL_FRONT_BOKEH else StartMode.NORMAL_BOKEH
                        "LOW_LIGHT" -> StartMode.NORMAL_NIGHT
						"PANORAMIC" -> StartMode.NORMAL_PANORAMA
						"MANUAL_MODE" -> StartMode.NORMAL_MANUAL
                        else -> {
                            if (isFrontCamera) StartMode.NORMAL_FRONT_PHOTO
                            else StartMode.NORMAL_PHOTO
                        }
                    }
                }
                else -> {
                    // A null intent, a null action, or an unknown action all start in the generic
                    // NORMAL mode.
                    StartMode.NORMAL
                }
            }
            return startMode
        }

        // Verify given passcode with debug mode passcode.
        @JvmStatic
        fun verifyDebugModePasscode(passcode: String): Boolean
        {
            // The native check cannot run until the libraries are loaded. A failed load is
            // reported as a rejected passcode, not as an exception.
            if (!loadNativeLibraries())
                return false
            return verifyDebugModePasscodeInternal(passcode)
        }

        // Broadcast thread.
        private val broadcastThread: HandlerThread
            get() = broadcastThreadLazy.value

        // Scheduler to check instance count.
        private val checkInstancesScheduler: UniqueDispatcherOperation
            get() = checkInstancesSchedulerLazy.value

        // Static fields
        private val instances = ArrayList<WeakReference<CameraActivity>>()

        // Created lazily on first use. UniqueDispatcherOperation keeps only one pending check at a
        // time, at the lowest priority.
        private val checkInstancesSchedulerLazy = lazy { UniqueDispatcherOperation({ checkInstances() }, GlobalContext.handlerDispatcher, HandlerPriority.LOWEST) }
        // The thread is started as it is created, so the first caller already gets a running
        // looper thread.
        private val broadcastThreadLazy = lazy { HandlerThread("CameraActivity broadcast").also { it.start() } }

        @JvmStatic
        private external fun verifyDebugModePasscodeInternal(passcode: String): Boolean
    }
}
