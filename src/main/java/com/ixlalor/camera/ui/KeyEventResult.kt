package com.ixlalor.camera.ui

/**
 * Result of key event handling.
 */
enum class KeyEventResult {
	/**
	 * Ignore event.
	 */
	IGNORE,
	/**
	 * Handled.
	 */
	HANDLED,
	/**
	 * Handled transparently.
	 */
	HANDLED_TRANSPARENTLY
}
