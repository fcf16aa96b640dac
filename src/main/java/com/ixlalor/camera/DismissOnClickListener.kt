/*
 * A shared, stateless listener that dismisses whichever dialog reports a click, whatever button
 * was pressed.
 */
package com.ixlalor.camera

import android.content.DialogInterface

/**
 * Pre-defined <code>DialogInterface.OnClickListener</code> to dismiss dialog.
 */
object DismissOnClickListener : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}
}
