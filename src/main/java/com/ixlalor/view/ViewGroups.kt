/*
 * Tests whether a child of a ViewGroup is on screen, optionally requiring the whole child to be
 * visible; the first and last helpers pass index 0 or childCount - 1.
 */
package com.ixlalor.view

import android.graphics.Rect
import android.view.ViewGroup

fun ViewGroup.isChildViewVisible(index: Int, completely: Boolean = false): Boolean {
	val rect = Rect()
	val childView = getChildAt(index) ?: return false
	// When completely is true, the visible rect must cover the child's full size, so a 100x40
	// child clipped to 100x30 fails.
	return childView.getGlobalVisibleRect(rect) && (
		!completely
		|| rect.width() >= childView.width
		&& rect.height() >= childView.height
	)
}

fun ViewGroup.isFirstChildViewVisible(completely: Boolean = false) = isChildViewVisible(0, completely)

/**
 * In an empty group the index is -1, so getChildAt yields null and the result is false.
 */
fun ViewGroup.isLastChildViewVisible(completely: Boolean = false) = isChildViewVisible(childCount - 1, completely)
