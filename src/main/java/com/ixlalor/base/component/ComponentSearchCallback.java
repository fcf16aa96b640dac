package com.ixlalor.base.component;

/**
 * Call-back to receive a component found by its type.
 * @param <TComponent> Type of component.
 */
public interface ComponentSearchCallback<TComponent> {

	/**
	 * Called when component is found.
	 * @param component Component.
	 */
	void onComponentFound(TComponent component);
}
