/*
 * Handles broadcasts that carry a command string. It initializes the app's GlobalContext from the
 * receiving context, then forwards the command and the intent's extras to
 * CameraApp.onExternalCommandReceived. Only ACTION_SEND_COMMAND is acted on. A missing intent,
 * action, context, command or extras ends the call silently.
 */
package com.ixlalor.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixlalor.base.GlobalContext
import com.ixlalor.base.Log

/**
 * Receiver for receiving camera command from other packages
 *
 */
class ExternalCommandReceiver : BroadcastReceiver() {

	// Static members.
	companion object {
		private const val ACTION_SEND_COMMAND = "com.ixlalor.camera.action.SEND_COMMAND"
		private const val EXTRA_COMMAND = "command"
	}


	// Called when broadcast received
	override fun onReceive(context: Context?, intent: Intent?) {
		// check intent
		val action = intent?.action
		if (intent == null || action == null)
			return
		// initialize GlobalContext
		try {
			if (context == null)
				return
			// This must succeed before GlobalContext.current() is cast to CameraApp. On failure,
			// the method logs and returns.
			GlobalContext.initialize(CameraApp::class.java, context)
		}catch(ex: Throwable) {
			Log.e("ExternalCommandReceiver", "onReceive() - Failed to initialize global context", ex)
			return
		}
		// handle action
		when(action) {
			ACTION_SEND_COMMAND -> {
				try {
					// check command
					val command = intent.getStringExtra(EXTRA_COMMAND) ?: return

					// execute command
					val cameraApp = GlobalContext.current() as CameraApp
                    // The extras passed on still contain the command entry itself. An exception
                    // from the handler is printed and not rethrown.
                    cameraApp.onExternalCommandReceived(command, intent.extras ?: return)
				}catch(ex: Throwable) {
					ex.printStackTrace()
				}
			}
		}
	}
}
