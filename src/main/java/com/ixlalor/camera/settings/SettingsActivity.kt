/*
 * Settings screen that builds its SettingsFragment by copying the launching intent's extras into
 * fragment arguments, and offers a hidden way into debug mode. Eight toolbar clicks inside a
 * two-second window open a passcode dialog. A correct passcode sets a result carrying
 * EXTRA_IS_DEBUG_MODE_NEEDED and finishes the activity. The fields isDebugMode,
 * firstToolbarClickTime and toolbarClickCounter are shared: onCreateSettingsFragment seeds
 * isDebugMode from the intent, onToolbarClick counts clicks and skips counting in debug mode, and
 * enterDebugMode sets the flag.
 */
package com.ixlalor.camera.settings

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.R
import com.ixlalor.camera.resolution.Resolution

/**
 * Activity for settings UI.
 */
class SettingsActivity : AbstractSettingsActivity() {

    /**
     * DialogFragment to show debug mode passcode input UI.
     */
    class DebugModePasscodeDialogFragment : DialogFragment() {

        /**
         * Builds a dialog that cannot be cancelled by back press or outside touch, so it closes
         * only through OK or Cancel. OK reads the edit field, checks it with
         * CameraActivity.verifyDebugModePasscode and either calls enterDebugMode on the hosting
         * SettingsActivity or shows a toast.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // check context
            val context = activity ?: throw RuntimeException("No context")

            // create view
            val dialog = AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle("Debug mode")
                    .setView(R.layout.dialog_passcode)
                    .setPositiveButton(android.R.string.ok, object: DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            val dialog = di as? Dialog
                            // A missing dialog, edit view or text yields an empty passcode, which
                            // still goes through verification.
                            val passcode = dialog?.findViewById<EditText>(android.R.id.edit)?.text?.toString() ?: ""
                            if (CameraActivity.verifyDebugModePasscode(passcode))
                                (activity as? SettingsActivity)?.enterDebugMode()
                            else
                                Toast.makeText(activity, "Incorrect passcode", Toast.LENGTH_LONG).show()
                            // Dismisses in both outcomes; the state-loss variant avoids an
                            // exception if the activity state has already been saved.
                            dismissAllowingStateLoss()
                        }
                    }).setNegativeButton(android.R.string.cancel, object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dismissAllowingStateLoss()
                        }
                    }).create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.setOnShowListener(object: DialogInterface.OnShowListener {
                // Moves focus to the passcode field as soon as the dialog appears.
                override fun onShow(di: DialogInterface?) {
                    (di as? Dialog)?.findViewById<View>(android.R.id.edit)?.requestFocus()
                }
            })
            return dialog
        }
    }


    companion object {
        // Interval
        private const val DURATION_ENTER_DEBUG_MODE_ACTIONS = 2000L

        // Extra keys
        const val EXTRA_BACK_SLOW_MOTION_BITRATE_LIST = "backSlowMotionBitRateList"
        const val EXTRA_BACK_SLOW_MOTION_PREFERENCE = "backSlowMotionPreference"
        const val EXTRA_BACK_SLOW_MOTION_RESOLUTION = "backSlowMotionResolution"
        const val EXTRA_BACK_SLOW_MOTION_RESOLUTION_LIST = "backSlowMotionResolutionList"
        const val EXTRA_BACK_SLOW_MOTION_RESOLUTION_SETTINGS_KEY = "slowMotionResolutionSettingsKey"
        const val EXTRA_BACK_VIDEO_BITRATE_LIST = "backVideoBitRateList"
        const val EXTRA_BACK_VIDEO_PREFERENCE = "backVideoPreference"
        const val EXTRA_BACK_VIDEO_RESOLUTION = "backVideoResolution"
        const val EXTRA_BACK_VIDEO_RESOLUTION_LIST = "backVideoResolutionList"
        const val EXTRA_BACK_VIDEO_RESOLUTION_SETTINGS_KEY = "backVideoResolutionSettingsKey"
        const val EXTRA_BUILT_IN_CAPTURE_MODE_ID_LIST = "builtInCaptureModeIdList"
        const val EXTRA_CAMERA_LENS_FACING = "cameraLensFacing"
        const val EXTRA_FRONT_VIDEO_PREFERENCE = "frontVideoPreference"
        const val EXTRA_FRONT_VIDEO_RESOLUTION = "frontVideoResolution"
        const val EXTRA_FRONT_VIDEO_RESOLUTION_LIST = "frontVideoResolutionList"
        const val EXTRA_FRONT_VIDEO_RESOLUTION_SETTINGS_KEY = "frontVideoResolutionSettingsKey"
        const val EXTRA_IS_AUTO_MACRO_SUPPORTED = "isAutoMacroSupported"
        const val EXTRA_IS_DEBUG_MODE = "isDebugMode"
        /**
         * Returned in the result by enterDebugMode, while EXTRA_IS_DEBUG_MODE is read on entry and
         * forwarded to the fragment.
         */
        const val EXTRA_IS_DEBUG_MODE_NEEDED = "isDebugModeNeeded"
        const val EXTRA_IS_FACTORY_MODE = "isFactoryMode"
        const val EXTRA_IS_RESTARTING_NEEDED = "isRestartingNeeded"
        const val EXTRA_IS_RESTARTING_PROCESS_NEEDED = "isRestartingProcessNeeded"
        const val EXTRA_IS_TRIPOD_NIGHT_CAPTURE_SUPPORTED = "isTripodNightCaptureSupported"
        const val EXTRA_IS_VIDEO_HDR_ENABLED = "isVideoHdrEnabled"
        const val EXTRA_IS_VIDEO_HDR_SUPPORTED = "isVideoHdrSupported"
        const val EXTRA_IS_VIDEO_SUPER_STABLE_ENABLED = "isVideoSuperStableEnabled"
        const val EXTRA_VIDEO_CAPTURE_MODE = "videoCaptureMode"

        // Fragment tags
        private const val FRAGMENT_DEBUG_MODE_PASSCODE = "DebugModePasscode"
    }


    // Private fields
    private var firstToolbarClickTime = 0L
    /**
     * Once true, onToolbarClick returns early, so the passcode dialog cannot be reopened.
     */
    private var isDebugMode = false
    /**
     * Counts clicks in the current series; a click after the window has expired restarts it at 1.
     */
    private var toolbarClickCounter = 0


    // Enter debug mode.
    @AccessOnDependencyThread
    private fun enterDebugMode() {
        Log.w(TAG, "enterDebugMode()")
        Toast.makeText(this, "Enable debug mode", Toast.LENGTH_LONG).show()
        isDebugMode = true
        // The result is set before finishing so the caller receives the debug-mode request.
        setResult(Activity.RESULT_OK, Intent().also { it.putExtra(EXTRA_IS_DEBUG_MODE_NEEDED, true) })
        super.finish()
    }


    // Create settings fragment.
    @AccessOnDependencyThread
    override fun onCreateSettingsFragment(savedInstanceState: Bundle?, intent: Intent): AbstractSettingsFragment {
        // create fragment
        val myIntent = super.getIntent()
        // Without extras an empty bundle is used, so every getBoolean below yields false and every
        // nullable getter yields null.
        val extras = myIntent?.extras ?: Bundle.EMPTY
        isDebugMode = extras.getBoolean(EXTRA_IS_DEBUG_MODE)
        val fragment = SettingsFragment()

        // set arguments
        val arguments = Bundle()
        fragment.arguments = arguments

        // video resolution
        extras.getParcelable<Resolution>(EXTRA_BACK_SLOW_MOTION_RESOLUTION)?.let { arguments.putParcelable(EXTRA_BACK_SLOW_MOTION_RESOLUTION, it) }   // null will be ignored
        extras.getIntArray(EXTRA_BACK_SLOW_MOTION_BITRATE_LIST)?.let { arguments.putIntArray(EXTRA_BACK_SLOW_MOTION_BITRATE_LIST, it) } // null will be ignored
        extras.getParcelableArrayList<Resolution>(EXTRA_BACK_SLOW_MOTION_RESOLUTION_LIST)?.let { arguments.putParcelableArrayList(EXTRA_BACK_SLOW_MOTION_RESOLUTION_LIST, it) }  // null will be ignored
        extras.getString(EXTRA_BACK_SLOW_MOTION_PREFERENCE)?.let { arguments.putString(EXTRA_BACK_SLOW_MOTION_PREFERENCE, it) }
        extras.getString(EXTRA_BACK_SLOW_MOTION_RESOLUTION_SETTINGS_KEY)?.let { arguments.putString("backSlowMotionResolutionSettingsKey", it) }
        extras.getParcelable<Resolution>(EXTRA_BACK_VIDEO_RESOLUTION)?.let { arguments.putParcelable(EXTRA_BACK_VIDEO_RESOLUTION, it) }    // null will be ignored
        extras.getIntArray(EXTRA_BACK_VIDEO_BITRATE_LIST)?.let { arguments.putIntArray(EXTRA_BACK_VIDEO_BITRATE_LIST, it) }  // null will be ignored
        extras.getString(EXTRA_BACK_VIDEO_PREFERENCE)?.let { arguments.putString(EXTRA_BACK_VIDEO_PREFERENCE, it) }
        extras.getParcelableArrayList<Resolution>(EXTRA_BACK_VIDEO_RESOLUTION_LIST)?.let { arguments.putParcelableArrayList(EXTRA_BACK_VIDEO_RESOLUTION_LIST, it) }   // null will be ignored
        extras.getString(EXTRA_BACK_VIDEO_RESOLUTION_SETTINGS_KEY)?.let { arguments.putString(EXTRA_BACK_VIDEO_RESOLUTION_SETTINGS_KEY, it) }
        // Lens facing is passed through as an untyped Serializable; its concrete type is decided
        // by whoever sent it.
        extras.getSerializable(EXTRA_CAMERA_LENS_FACING)?.let { arguments.putSerializable(EXTRA_CAMERA_LENS_FACING, it) }    // null will be ignored
        extras.getString(EXTRA_FRONT_VIDEO_PREFERENCE)?.let { arguments.putString(EXTRA_FRONT_VIDEO_PREFERENCE, it) }
        extras.getParcelable<Resolution>(EXTRA_FRONT_VIDEO_RESOLUTION)?.let { arguments.putParcelable(EXTRA_FRONT_VIDEO_RESOLUTION, it) }   // null will be ignored
        extras.getParcelableArrayList<Resolution>(EXTRA_FRONT_VIDEO_RESOLUTION_LIST)?.let { arguments.putParcelableArrayList(EXTRA_FRONT_VIDEO_RESOLUTION_LIST, it) }   // null will be ignored
        extras.getString(EXTRA_FRONT_VIDEO_RESOLUTION_SETTINGS_KEY)?.let { arguments.putString(EXTRA_FRONT_VIDEO_RESOLUTION_SETTINGS_KEY, it) }
        extras.getString(EXTRA_VIDEO_CAPTURE_MODE)?.let { arguments.putString(EXTRA_VIDEO_CAPTURE_MODE, it) }  // null will be ignored
        // Boolean flags are always written, defaulting to false when the extra is absent.
        arguments.putBoolean(EXTRA_IS_VIDEO_HDR_ENABLED, extras.getBoolean(EXTRA_IS_VIDEO_HDR_ENABLED))
        arguments.putBoolean(EXTRA_IS_VIDEO_HDR_SUPPORTED, extras.getBoolean(EXTRA_IS_VIDEO_HDR_SUPPORTED))
        arguments.putBoolean(EXTRA_IS_VIDEO_SUPER_STABLE_ENABLED, extras.getBoolean(EXTRA_IS_VIDEO_SUPER_STABLE_ENABLED))

        // others
        arguments.putBoolean(EXTRA_IS_DEBUG_MODE, isDebugMode)
        arguments.putBoolean(EXTRA_IS_FACTORY_MODE, extras.getBoolean(EXTRA_IS_FACTORY_MODE))
        arguments.putBoolean(EXTRA_IS_AUTO_MACRO_SUPPORTED, extras.getBoolean(EXTRA_IS_AUTO_MACRO_SUPPORTED))
        arguments.putBoolean(EXTRA_IS_TRIPOD_NIGHT_CAPTURE_SUPPORTED, extras.getBoolean(EXTRA_IS_TRIPOD_NIGHT_CAPTURE_SUPPORTED))

        // complete
        return fragment
    }


    // Called when toolbar is clicked.
    @AccessOnDependencyThread
    override fun onToolbarClick() {
        // The base handling runs first, even when debug mode is already on.
        super.onToolbarClick()
        // if already in debug mode, ignore the action.
        if (isDebugMode)
            return
        // check clicking interval
        val currTime = SystemClock.elapsedRealtime()
        // On the first click firstToolbarClickTime is 0, so it records the current time and the
        // interval is 0. Example: clicks at 1000, 1200, …, 2400 ms all fall within 2000 ms of 1000
        // and count up to 8, but a click at 3100 ms gives an interval of 2100, which starts a new
        // series.
        val interval = if (firstToolbarClickTime > 0)
            currTime - this.firstToolbarClickTime
        else {
            this.firstToolbarClickTime = currTime
            0L
        }
        // accumulate counter
        if (interval < DURATION_ENTER_DEBUG_MODE_ACTIONS)
            ++this.toolbarClickCounter
        else {
            this.firstToolbarClickTime = currTime
            this.toolbarClickCounter = 1
        }
        // check counter
        if (this.toolbarClickCounter == 8) {
            val fm = supportFragmentManager
            // The tag lookup stops a second passcode dialog from being stacked if one is already
            // shown.
            if (fm.findFragmentByTag(FRAGMENT_DEBUG_MODE_PASSCODE) == null)
                DebugModePasscodeDialogFragment().show(fm, FRAGMENT_DEBUG_MODE_PASSCODE)
        }
    }
}
