/*
 * Wraps the property store of ActionItem in typed Kotlin extension properties. Each getter reads
 * one ActionItem property key through the item's indexed get, and each setter writes back through
 * set with the same key. The item holds all the state. displayName and priority are read-only.
 */
package com.ixlalor.camera.ui.actionpanel

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe

/**
 * The declared type is String?, so callers must handle a null name.
 */
@ThreadSafe
inline val ActionItem<*>.displayName: String?
    get() = get(ActionItem.PROP_DISPLAY_NAME)


/**
 * Has no thread annotation, unlike the other properties in this file.
 */
inline var ActionItem<*>.hasExternalUiElement: Boolean
    get() = this[ActionItem.PROP_HAS_EXTERNAL_UI_ELEMENT]
    set(value) { set(ActionItem.PROP_HAS_EXTERNAL_UI_ELEMENT, value) }


/**
 * Marked AccessOnDependencyThread, the same as isSelected and isVisible, while isIconEnabled is
 * marked ThreadSafe.
 */
@AccessOnDependencyThread
inline var ActionItem<*>.isEnabled: Boolean
    get() = this[ActionItem.PROP_IS_ENABLED]
    set(value) { set(ActionItem.PROP_IS_ENABLED, value) }


@ThreadSafe
inline var ActionItem<*>.isIconEnabled: Boolean
    get() = this[ActionItem.PROP_IS_ICON_ENABLED]
    set(value) { set(ActionItem.PROP_IS_ICON_ENABLED, value) }


@AccessOnDependencyThread
inline var ActionItem<*>.isSelected: Boolean
    get() = this[ActionItem.PROP_IS_SELECTED]
    set(value) { set(ActionItem.PROP_IS_SELECTED, value) }


@AccessOnDependencyThread
inline var ActionItem<*>.isVisible: Boolean
    get() = this[ActionItem.PROP_IS_VISIBLE]
    set(value) { set(ActionItem.PROP_IS_VISIBLE, value) }


/**
 * Read-only here.
 */
@ThreadSafe
inline val ActionItem<*>.priority: ActionItem.Priority
    get() = this[ActionItem.PROP_PRIORITY]


/**
 * Check whether the given bit flags of [ActionItem.PROP_FLAGS] are all set.
 */
@ThreadSafe
fun ActionItem<*>.getFlags(flags: Int): Boolean = (this[ActionItem.PROP_FLAGS] and flags) == flags


/**
 * Panel the item was added to ([ActionItem.PROP_OWNER]), null while it is in no panel.
 */
@ThreadSafe
val ActionItem<*>.owner: AbstractActionPanel?
    get() = this[ActionItem.PROP_OWNER] as? AbstractActionPanel
