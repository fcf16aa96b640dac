package com.ixlalor.base.component;

import com.ixlalor.base.BaseObject;
import com.ixlalor.base.PropertyKey;

/**
 * Component which is created by a {@link ComponentBuilder} and owned by a {@link ComponentOwner}.
 */
public interface Component extends BaseObject {

	/**
	 * Read-only property for owner of component.
	 */
	PropertyKey<ComponentOwner> PROP_OWNER = new PropertyKey<>("Owner", ComponentOwner.class, Component.class, PropertyKey.FLAG_READONLY, null);


	/**
	 * Initialize component, called by the owner once after creating it.
	 * @return True if component has been initialized by this call.
	 */
	boolean initialize();
}
