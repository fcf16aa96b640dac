/*
 * Adapts a three-argument lambda into a PropertyChangedCallback over untyped values: each property
 * change passes its source, key and change arguments unchanged to the lambda.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource

private class ManualCaptureModeSamPropertyChangedCallback(private val function: (source: PropertySource, key: PropertyKey<Any?>, args: PropertyChangeEventArgs<Any?>) -> Unit) : PropertyChangedCallback<Any?> {
    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Any?>, args: PropertyChangeEventArgs<Any?>) = function(source, key, args)
}
