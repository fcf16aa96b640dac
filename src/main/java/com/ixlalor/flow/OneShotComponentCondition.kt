package com.ixlalor.flow

import com.ixlalor.base.HandlerObject
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.ComponentUtils

/**
 * Condition to wait assignment of an component.
 * @param owner Owner object to find component.
 * @param type Type of component to find.
 */
class OneShotComponentCondition<TComponent : Component>(owner: ComponentOwner, type: Class<TComponent>) : OneShotCondition() {

	/**
	 * Opens once the component is found. The owner is passed as the callback handler when it is a
	 * HandlerObject.
	 */
	init {
		ComponentUtils.findComponent(owner, type, owner as? HandlerObject, object : ComponentSearchCallback<TComponent> {

			override fun onComponentFound(component: TComponent) {
				this@OneShotComponentCondition.open()
			}
		})
	}
}
