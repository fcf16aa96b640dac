package com.ixlalor.base.component

import com.ixlalor.base.EventArgs

/**
 * Event data with a component.
 * @param component Component.
 */
class ComponentEventArgs<TComponent : Component>(val component: TComponent) : EventArgs()
