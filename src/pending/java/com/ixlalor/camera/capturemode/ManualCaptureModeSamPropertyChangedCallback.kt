package com.ixlalor.camera.capturemode

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource

/**
 * Adapts a lambda to PropertyChangedCallback; every property change is forwarded with its source,
 * key and change arguments, in order.
 */
private class ManualCaptureModeSamPropertyChangedCallback(private val function: (source: PropertySource, key: PropertyKey<*>, args: PropertyChangeEventArgs) -> Unit) : PropertyChangedCallback {
    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<*>, args: PropertyChangeEventArgs) = function(source, key, args)
}
