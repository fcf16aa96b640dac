/*
 * Represents the macro feature in the action panel with high priority and a display name taken
 * from a string resource. The macro camera's enabled flag chooses the on or off icon. When a
 * contentDescription resource is given, the flag also sets the accessibility text: that resource's
 * text, then a space, then the on or off string. Init sets these values from the current state and
 * registers a callback that updates them on each change, and onRelease unregisters that callback.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.drawable.EmptyDrawable

/**
 * Macro action item.
 */
class MacroActionItem(val onePlusCamera: OnePlusCamera, macroCamera: MacroCamera, val contentDescription: Int? = null) : SimpleActionItem<Any?>(onePlusCamera.context, null, R.id.macro_action_item) {


    // Private fields.
    private val macroCamera: MacroCamera = macroCamera
    /**
     * The new state is read from e.newValue, not from macroCamera, so the text matches the change
     * being reported.
     */
    private val enabledCallback: PropertyChangedCallback<Boolean> = object : PropertyChangedCallback<Boolean>{
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
            // update content description
            if (this@MacroActionItem.contentDescription != null) {
                // With newValue true, the result is the contentDescription string, a space, then
                // the R.string.on text.
                val value = if (e.newValue) this@MacroActionItem.onePlusCamera.context.getString(R.string.on) else this@MacroActionItem.onePlusCamera.context.getString(R.string.off)
                this@MacroActionItem.setReadOnly<CharSequence>(ActionItem.PROP_CONTENT_DESCRIPTION, this@MacroActionItem.onePlusCamera.context.getString(this@MacroActionItem.contentDescription) + " " + value)
            }

            // raise event
            this@MacroActionItem.raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
        }
    };


    /**
     * Runs after the field initialisers, so enabledCallback already exists when it is registered.
     */
    init {
        // setup macro camera
        this.macroCamera.addCallback(SimpleFeatureCamera.PROP_IS_ENABLED, this.enabledCallback)

        // setup content description
        if (this.contentDescription != null) {
            // Builds the initial description from the current state, because the callback runs
            // only on later changes.
            val value = if (this.macroCamera.isEnabled) onePlusCamera.context.getString(R.string.on) else onePlusCamera.context.getString(R.string.off)
            this.setReadOnly<CharSequence>(ActionItem.PROP_CONTENT_DESCRIPTION, onePlusCamera.context.getString(this.contentDescription) + " " + value)
        }

        // setup title
        this.setReadOnly<String>(ActionItem.PROP_DISPLAY_NAME, onePlusCamera.context.getString(R.string.content_description_super_macro))

        // setup priority
        this.setReadOnly<ActionItem.Priority>(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
    }

    
    /**
     * Load icon for item.
     */
    @AccessOnDependencyThread
    override fun loadIcon(flags: Int): Drawable? {
        // The icon follows the current enabled state, and EmptyDrawable covers a null result from
        // getDrawable.
        return if (this.macroCamera.isEnabled)
            this.context.getDrawable(R.drawable.icon_macro_on) ?: EmptyDrawable()
        else
            this.context.getDrawable(R.drawable.icon_macro_off) ?: EmptyDrawable()
    }


    /**
     * Called when resources required by view model should be released.
     */
    @AccessOnDependencyThread
    override fun onRelease() {
        // Unregistering keeps macroCamera from calling back into a released item.
        this.macroCamera.removeCallback(SimpleFeatureCamera.PROP_IS_ENABLED, this.enabledCallback)
        super.onRelease()
    }
}
