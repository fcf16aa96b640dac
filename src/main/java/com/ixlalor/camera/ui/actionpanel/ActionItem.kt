package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseObject
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe

/**
 * Action item.
 */
interface ActionItem<TData> : BaseObject {
    /**
     * Property keys are shared by all action items; the number after the owner type appears to be
     * a flags value passed to PropertyKey.
     */
    companion object {
        /**
         * Bit flag passed to loadIcon.
         */
        const val FLAG_HAS_BACKGROUND = 1
        /**
         * Bit flag of [PROP_FLAGS]: the item deselects itself when clicked while active, so the
         * panel does not select it before forwarding the click.
         */
        const val FLAG_IS_ACTIVE_ITEM_DESELECTED = 0x2
        /**
         * Bit flag of [PROP_FLAGS]: the item changes its selection itself, independently of the panel.
         */
        const val FLAG_SELECT_INDEPENDENTLY = 0x4
        /**
         * [EventKey] identifier of icon invalidation event.
         */
        val EVENT_ICON_INVALIDATED = EventKey("IconInvalidated", EventArgs::class.java, ActionItem::class.java)

        /**
         * Text for accessibility; null by default.
         */
        val PROP_CONTENT_DESCRIPTION = PropertyKey("ContentDescription", CharSequence::class.java, ActionItem::class.java, 1, null)

        /**
         * Name of the action.
         */
        val PROP_DISPLAY_NAME = PropertyKey("DisplayName", String::class.java, ActionItem::class.java, 1, null)

        /**
         * External UI element.
         */
        val PROP_HAS_EXTERNAL_UI_ELEMENT = PropertyKey("HasExternalUiElement", Boolean::class.java, ActionItem::class.java, 2, false)

        /**
         * Behaviour flags of the item, combination of FLAG_IS_ACTIVE_ITEM_DESELECTED and
         * FLAG_SELECT_INDEPENDENTLY; none by default.
         */
        val PROP_FLAGS = PropertyKey("Flags", Int::class.java, ActionItem::class.java, 2, 0)

        /**
         * Icon scale.
         */
        val PROP_ICON_SCALE = PropertyKey("IconScale", Float::class.java, ActionItem::class.java, 1, 1.0f)

        /**
         * Read-only to outside code; AbstractActionItem keeps it equal to the enabled state.
         */
        val PROP_IS_ICON_ENABLED = PropertyKey("IsIconEnabled", Boolean::class.java, ActionItem::class.java, 2, true)

        /**
         * Setting this also updates the icon enabled state in AbstractActionItem.
         */
        val PROP_IS_ENABLED = PropertyKey("IsEnabled", Boolean::class.java, ActionItem::class.java, 2, true)

        /**
         * Whether this action is selected or not.
         */
        val PROP_IS_SELECTED = PropertyKey("IsSelected", Boolean::class.java, ActionItem::class.java, 2, false)

        /**
         * Whether this action is visible or not.
         */
        val PROP_IS_VISIBLE = PropertyKey("IsVisible", Boolean::class.java, ActionItem::class.java, 2, true)

        /**
         * [ActionPanel] the item was added to; null while it is in no panel.
         */
        val PROP_OWNER = PropertyKey("Owner", ActionPanel::class.java, ActionItem::class.java, 0, null)

        /**
         * Priority of this action.
         */
        val PROP_PRIORITY = PropertyKey("Priority", Priority::class.java, ActionItem::class.java, Priority.NORMAL)
    }

    /**
     * Priority of action.
     */
    enum class Priority {
        /**
         * High.
         */
        HIGH,

        /**
         * Normal.
         */
        NORMAL,

        /**
         * Low.
         */
        LOW
    }

    /**
     * Get data of the item.
     */
    @ThreadSafe
    val data: TData

    /**
     * Get view ID associated with this action item.
     */
    @ThreadSafe
    val viewId: Int?

    /**
     * load icon for this action item.
     */
    @AccessOnDependencyThread
    fun loadIcon(flags: Int = 0): Drawable?
}
