package com.ixlalor.base.component

import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerObject
import com.ixlalor.threading.DispatcherPriority

/**
 * Utilities for [Component].
 */
object ComponentUtils {

    /**
     * Find component by type and invoke call-back when it is found in owner.
     * @param owner Owner to find component in.
     * @param componentType Type of component.
     * @param callbackHandlerObject Object whose thread the call-back is called on, null to call on owner thread.
     * @param callback Call-back.
     * @return Handle to cancel searching, or [Handle.INVALID] if searching cannot be started.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun <TComponent : Any> findComponent(owner: ComponentOwner, componentType: Class<TComponent>, callbackHandlerObject: HandlerObject?, callback: ComponentSearchCallback<in TComponent>): Handle =
        owner.findComponent(DispatcherPriority.DEFAULT, componentType, object : ComponentSearchCallback<TComponent> {
            override fun onComponentFound(component: TComponent) {
                // call on thread of handler object
                val handler = callbackHandlerObject?.handler
                // handler is null both when no handler object is given and when it has no handler;
                // either way the call-back runs right here. Off the handler's thread, the
                // call-back is posted.
                if (handler == null || callbackHandlerObject.isDependencyThread)
                    callback.onComponentFound(component)
                else
                    handler.post { callback.onComponentFound(component) }
            }
        })
}
