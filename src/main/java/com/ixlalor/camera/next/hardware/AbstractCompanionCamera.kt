/*
 * Base for companion cameras that wrap an owner camera and tie their lifetime to it. The
 * constructor registers a callback on the owner's released property, so the wrapper releases
 * itself once the owner reports being released. The string form combines the concrete class name
 * with the owner.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.BaseObject
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.next.hardware.wrappers.AbstractCameraWrapper

/**
 * Abstract implementation of CompanionCamera.
 */

abstract class AbstractCompanionCamera<TOwner : Camera, TCore : CameraCore>(
        tag: String, final override val owner: TOwner) : AbstractCameraWrapper<TOwner, TCore>(tag, owner), CompanionCamera {

    // Private members.
    private val className by lazy { this@AbstractCompanionCamera.javaClass.simpleName }
    /**
     * Built lazily on first use; for a subclass named Foo whose owner prints as X, it gives
     * {Foo}-X, braces included.
     */
    private val readableString by lazy { "{$className}-$owner" }

    // Constructor.
    init {
        owner.addCallback(BaseObject.PROP_IS_RELEASED, object : PropertyChangedCallback<Boolean> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                // Only a change to true triggers release; a change back to false is ignored.
                if (args.newValue)
                    release()
            }
        })
    }

    override fun toString() = readableString
}
