/*
 * Property-change callback for a Boolean ready-state property that forwards every change to the
 * camera owning the given preview output receiver handle.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource

/**
 * Callback to process preview output receiver ready state changes.
 */
internal class PreviewOutputReceiverReadyStateChangedCallback<TValue>(private val handle: Camera2CoreImpl.PreviewOutputReceiverHandle) : PropertyChangedCallback<Boolean>
{
	// Implementation.
	override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>)
	{
		// The key and args are not passed on, so changes to true and to false both produce the
		// same notification.
		this.handle.camera.onPreviewOutputReceiverReadyStateChanged(this.handle);
	}
}
