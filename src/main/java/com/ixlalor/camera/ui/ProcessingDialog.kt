package com.ixlalor.camera.ui

import android.graphics.drawable.Drawable

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component

//===================================================================
/**
 * Processing dialog.
 */
interface ProcessingDialog : Component
{
	// Properties
	companion object
	{
		/**
		 * Property to check whether dialog is visible or not.
		 */
		val PROP_IS_VISIBLE = PropertyKey<Boolean>("IsVisible", Boolean::class.javaObjectType, ProcessingDialog::class.java, false)
	}


	// Show dialog
	@AccessOnDependencyThread
	fun show(icon: Drawable?, message: CharSequence?, flags: Int = 0): Handle
}
