/*
 * Extends KeyEvent with two checks on its source device: whether the device is external, and
 * whether its name contains a fixed marker.
 */
package com.ixlalor.view

import android.view.InputDevice
import android.view.KeyEvent
import java.lang.reflect.Method

/**
 * The marker is assembled character by character and used by isSupportedStabilizer as a substring
 * match on the device name.
 */
private val SUPPORTED_DEVICE = CharArray(4).let { chars ->
	chars[0] = 'O'
	chars[1] = 'M'
	chars[2] = '3'
	chars[3] = '-'
	String(chars)
}

/**
 * Looked up once, on first use; if the lookup throws, this stays null and isExternal reports
 * false.
 */
private val isExternalMethod: Method? by lazy {
	try {
		InputDevice::class.java.getMethod("isExternal")
	}
	catch (ex: Throwable) {
		null
	}
}

val KeyEvent.isExternal
	get() = isExternalMethod?.invoke(this.device) as? Boolean ?: false
val KeyEvent.isSupportedStabilizer
	get() = device.name.contains(SUPPORTED_DEVICE)
