/*
 * A simple hint inflated from a layout with a close icon, whose icon and click listeners can be
 * set before or after its view exists. The setters store each value and push it to any view that
 * already exists, and onCreateView() reapplies every stored value to the newly inflated view. A
 * bound SuggestionCamera is used only to answer isSuggested. Each setter calls verifyAccess(), so
 * it must run on the dependency thread.
 */
package com.ixlalor.camera.ui.smarthint

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.SuggestionCamera
import com.ixlalor.camera.next.hardware.isSuggested
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.SimpleHint

open class SuggestionHint(onePlusCamera: OnePlusCamera, role: Hint.Role, val name: String) : SimpleHint(onePlusCamera, role, R.layout.layout_suggestion_hint) {

    companion object {
        private const val UPDATE_FLAG_ICON = 1 shl 1
    }

    // Private members.
    private var closeIconView: ImageView? = null
    private var suggestionCamera: SuggestionCamera? = null
    /**
     * Bit set of pending view updates: UPDATE_FLAG_ICON is set when closeIcon changes and cleared
     * by applyCloseIcon().
     */
    private var updateFlags: Int = 0

    @AccessOnDependencyThread
    var closeIcon: Drawable? = null
        set(value) {
            verifyAccess()
            field = value
            updateFlags = updateFlags or UPDATE_FLAG_ICON
            // If startTransition() returns false, the icon is applied right away; otherwise the
            // flag stays set until applyCloseIcon() runs.
            if (!this.startTransition()) applyCloseIcon()
        }

    @AccessOnDependencyThread
    var closeIconClickListener: View.OnClickListener? = null
        set(value) {
            verifyAccess()
            this.setOnCloseIconClickListener(value)
            field = value
        }

    @AccessOnDependencyThread
    var hintClickListener: View.OnClickListener? = null
        set(value) {
            verifyAccess()
            this.setOnHintClickListener(value)
            field = value
        }

    @ThreadSafe
    val isSuggested: Boolean
        get() = this.suggestionCamera?.let { it.isSuggested } == true

    @ThreadSafe
    val isSuggestionCameraBinded: Boolean
        get() = this.suggestionCamera != null

    @Suppress("UNUSED_EXPRESSION")
    @AccessOnDependencyThread
    private fun applyCloseIcon() {
        this.closeIconView?.let { it.setImageDrawable(this.closeIcon) }
        (updateFlags and UPDATE_FLAG_ICON.inv()).apply { updateFlags = this }
    }

    @AccessOnDependencyThread
    fun bindSuggestionCamera(camera: SuggestionCamera) {
        this.suggestionCamera = camera
    }

    @AccessOnDependencyThread
    override fun onCreateView(inflater: LayoutInflater): View {
        return super.onCreateView(inflater).apply {
            // Cache the close icon view so that later setter calls can update it directly.
            this@SuggestionHint.closeIconView = this.findViewById(R.id.close_icon)
            // set click listeners / apply icon
            this@SuggestionHint.closeIconClickListener
                    ?.let { l ->
                        this@SuggestionHint.closeIconView?.setOnClickListener(l)
                    }
            // Applies a closeIcon that was set before the view existed, and clears the pending
            // flag.
            this@SuggestionHint.applyCloseIcon()
            this@SuggestionHint.hintClickListener?.let { l -> this.setOnClickListener(l) }
        }
    }

    @AccessOnDependencyThread
    private fun setOnCloseIconClickListener(listener: View.OnClickListener?) {
        this.closeIconView?.setOnClickListener(listener)
    }

    @AccessOnDependencyThread
    private fun setOnHintClickListener(listener: View.OnClickListener?) {
        this.view.setOnClickListener(listener)
    }

    @AccessOnDependencyThread
    fun unbindSuggestionCamera() {
        this@SuggestionHint.suggestionCamera = null
    }
}
