package com.ixlalor.camera.ui.hint

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.ui.hint.Hint.Priority
import com.ixlalor.camera.ui.hint.Hint.Role

/**
 * Basic implementation of [Hint]. If default container of simple hint is not available on
 * current camera UI platform, a [View] instance will be created as container instead.
 * If the container contains a nested view with built-in id 'icon', the view will be
 * used as icon view to display [icon]. If the container contains a nested view with built-in id
 * 'text', it will be used as text view to display [text].
 */
open class SimpleHint : AbstractHint {

    // Constants.
    companion object {
        /**
         * Bits in updateFlags marking an icon or text change not yet applied to the views, because
         * a transition is in progress.
         */
        private const val UPDATE_FLAG_ICON: Int = 0x2 // Flag of icon update.
        private const val UPDATE_FLAG_TEXT: Int = 0x1 // Flag of text update.
    }

    // Private fields.
    private var backgroundView: View? = null
    private var iconView: ImageView? = null
    private var isTransition: Boolean = false
    private var targetState: Hint.State? = null
    private var textView: TextView? = null
    private var updateFlags: Int = 0

    /**
     * Get or set background color in ARGB format. If [backgroundDrawable] is not null, this
     * property will be ignored.
     */
    @AccessOnDependencyThread
    var backgroundColor: Int? = null
        set(color) {
            verifyAccess()
            field = color
            this.applyBackground()
        }

    /**
     * Get or set background drawable. Only valid when simple hint is available.
     */
    @AccessOnDependencyThread
    var backgroundDrawable: Drawable? = null
        set(drawable) {
            verifyAccess()
            field = drawable
            this.applyBackground()
        }

    /**
     * Create simple hint with normal priority.
     * @param onePlusCamera OnePlusCamera instance.
     * @param role Role.
     * @param containerResId ID of resource of container.
     */
    constructor(onePlusCamera: OnePlusCamera, role: Role, containerResId: Int? = null)
        : this(onePlusCamera, role, Priority.NORMAL, containerResId)

    /**
     * Create simple hint.
     * @param onePlusCamera OnePlusCamera instance.
     * @param role Role.
     * @param priority Priority.
     * @param containerResId ID of resource of container.
     */
    constructor(onePlusCamera: OnePlusCamera, role: Role, priority: Priority, containerResId: Int? = null)
        : super(onePlusCamera, role, priority) {
        this.containerResId = containerResId
    }

    /**
     * Apply background of simple hint.
     */
    @AccessOnDependencyThread
    private fun applyBackground() {
        this.backgroundView?.also {
            val drawable = this.backgroundDrawable
            if (drawable != null)
                it.background = drawable
            else {
                val color = this.backgroundColor
                if (color != null)
                    it.setBackgroundColor(color.toInt())
            }
        }
    }

    /**
     * Apply icon of simple hint.
     */
    @AccessOnDependencyThread
    private fun applyIcon() {
        this.iconView?.apply {
            this.setImageDrawable(icon)
            if (icon == null)
                this.visibility = View.GONE
            else
                this.visibility = View.VISIBLE
        }
        // Clearing the flag stops onStateChanged from applying the icon a second time on CLOSED.
        this.updateFlags = this.updateFlags and UPDATE_FLAG_ICON.inv()
    }

    /**
     * Apply text of simple hint.
     */
    @AccessOnDependencyThread
    private fun applyText() {
        this.textView?.apply {
            this@SimpleHint.text?.also {
                this.text = it
            } ?: run {
                // A null text is shown as empty so the view does not keep the previous text.
                this.text = ""
            }
        }
        this.updateFlags = this.updateFlags and UPDATE_FLAG_TEXT.inv()
    }

    /**
     * Apply text style
     */
    private fun applyTextStyle() {
        // Gravity is set even without a style. Without a text view nothing is styled.
        val textView = this.textView ?: return
        textView.gravity = Gravity.CENTER

        val textStyle = this.textStyle ?: return
        var attributes = this.onePlusCamera.context.obtainStyledAttributes(textStyle,
                intArrayOf(
                        android.R.attr.fontFamily,
                        android.R.attr.textStyle,
                        android.R.attr.textColor,
                        android.R.attr.textSize,
                        android.R.attr.shadowColor,
                        android.R.attr.shadowDx,
                        android.R.attr.shadowDy,
                        android.R.attr.shadowRadius))
        if (attributes.hasValue(0)) {
            // Indices follow the order of the attribute array above: 0 fontFamily, 1 textStyle, 2
            // textColor, 3 textSize, 4 shadowColor, 5 shadowDx, 6 shadowDy, 7 shadowRadius.
            textView.typeface = Typeface.create(attributes.getString(0), attributes.getInt(1, Typeface.NORMAL))
        } else {
            textView.typeface = Typeface.defaultFromStyle(attributes.getInt(1, Typeface.NORMAL))
        }
        if (attributes.hasValue(2)) {
            textView.setTextColor(attributes.getColor(2, Color.WHITE))
        }
        if (attributes.hasValue(3)) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.getDimension(3, 12f))
        }
        // A shadow is applied only when a radius is given. The offsets default to 0 and the color
        // to black.
        if (attributes.hasValue(7)) {
            textView.setShadowLayer(
                    attributes.getFloat(7, textView.textSize),
                    attributes.getFloat(5, 0f),
                    attributes.getFloat(6, 0f),
                    attributes.getInt(4, Color.BLACK))
        }
        // The TypedArray is recycled only on this path. The early returns above happen before it
        // is obtained.
        attributes.recycle()
    }

    /**
     * Set background resource ID. Only valid when container and
     * background view are available.
     */
    @AccessOnDependencyThread
    fun setBackgroundResId(resId: Int?) {
        this.verifyAccess()
        if (resId != null)
            this.backgroundDrawable = this.onePlusCamera.context.getDrawable(resId)
        else
            this.backgroundDrawable = null
    }

    /**
     * Get or set icon. Only valid when container and icon view are available.
     */
    @AccessOnDependencyThread
    var icon: Drawable? = null
        set(icon) {
            this.verifyAccess()
            field = icon
            this.updateFlags = this.updateFlags or UPDATE_FLAG_ICON
            // While the hint is fully opened, a change starts a hide-then-show transition, and the
            // new icon is applied when the state reaches CLOSED.
            if (!this.startTransition())
                this.applyIcon()
        }

    /**
     * Set icon ID. Only valid when container and icon view are available.
     */
    @AccessOnDependencyThread
    fun setIconResId(resId: Int?) {
        this.verifyAccess()
        if (resId != null)
            this.icon = this.onePlusCamera.context.getDrawable(resId)
        else
            this.icon = null
    }

    /**
     * Set resource ID of text string.
     */
    @AccessOnDependencyThread
    fun setTextResId(resId: Int?) {
        this.verifyAccess()
        if (resId != null)
            this.text = this.onePlusCamera.context.getString(resId)
        else
            this.text = null
    }

    /**
     * Get or set style resource ID of text.
     */
    @AccessOnDependencyThread
    var textStyle: Int? = null
        set(resId) {
            this.verifyAccess()
            field = resId
            this.applyTextStyle()
        }


    /**
     * Get or set text. Only valid when container and text view are available.
     */
    @AccessOnDependencyThread
    var text: CharSequence? = null
        set(text) {
            this.verifyAccess()
            field = text
            this.updateFlags = this.updateFlags or UPDATE_FLAG_TEXT
            // Same as for icon: the text is deferred until the hint has closed during the
            // transition, otherwise it is applied now.
            if (!this.startTransition())
                this.applyText()
        }

    /**
     * Container resource ID.
     */
    private val containerResId: Int?

    /**
     * Add this hint to given hint panel.
     * @param hintPanel Hint panel to add the hint to.
     * @param open True to open the hint once added, for a panel found after [open] was called;
     * a hint closed in the meantime stays closed.
     * @return Handle to remove the hint from the panel.
     */
    @AccessOnDependencyThread
    fun addTo(hintPanel: HintPanel, open: Boolean = false): Handle {
        this.verifyAccess()
        Log.v(TAG, "addTo() - Add to $hintPanel, open: $open")
        val handle = hintPanel.addHint(this)
        if (open && this.targetState != Hint.State.CLOSED)
            this.open()
        return handle
    }

    /**
     * Close hint with or without animation.
     * @param animation True to use animation, false otherwise.
     */
    @AccessOnDependencyThread
    fun close(animation: Boolean = false) {
        this.verifyAccess()
        // Setting the target to CLOSED stops startTransition from starting a reopen cycle, and
        // ending the transition prevents onStateChanged from showing the hint again.
        this.targetState = Hint.State.CLOSED
        this.endTransition()
        // The second argument is 0 when animating and 1 when not, matching open().
        this.setVisibility(false, if (animation) 0 else 1)
    }

    /**
     * Called to end transition.
     */
    @AccessOnDependencyThread
    private fun endTransition() {
        this.isTransition = false
    }

    /**
     * Called to create UI view of simple hint.
     * @param inflater Inflater.
     */
    @AccessOnDependencyThread
    override fun onCreateView(inflater: LayoutInflater): View {
        // check container ID
        val context = this.onePlusCamera.context
        // An explicit container wins over the built-in layout. If neither exists, an empty View is
        // returned and the icon, text and background views stay null.
        val containerId = this.containerResId ?: context.getBuiltInResourceId("layout", "layout_simple_hint") ?: run {
            Log.e(TAG, "onCreateView() - No default container resource")
            return View(context)
        }

        // create container
        val container = inflater.inflate(containerId, null)

        // setup icon view
        this.iconView = context.getBuiltInResourceId("id", "icon")?.let {
            container.findViewById<ImageView>(it)
        }
        if (this.icon == null)
            this.iconView?.visibility = View.GONE

        // setup background view
        context.getBuiltInResourceId("id", "background")?.let {
            // The container itself may carry the background id, since findViewById searches only
            // descendants.
            this.backgroundView = if (container.id == it) container else container.findViewById<View>(it)
        }
        // Fields set before the view existed are applied now that the views have been found.
        this.applyBackground()
        this.applyIcon()

        // setup text view
        this.textView = context.getBuiltInResourceId("id", "text")?.let {
            container.findViewById<TextView>(it)
        }
        this.applyText()
        this.applyTextStyle()

        // complete
        return container
    }

    /**
     * Called when state changes.
     * @param oldState Old state.
     * @param newState New state.
     */
    @AccessOnDependencyThread
    override fun onStateChanged(oldState: Hint.State, newState: Hint.State) {
        when (newState) {
            Hint.State.CLOSED -> {
                // Pending icon and text changes are applied while hidden, so the swap is not seen.
                if ((this.updateFlags and UPDATE_FLAG_ICON) != 0)
                    this.applyIcon()
                if ((this.updateFlags and UPDATE_FLAG_TEXT) != 0)
                    this.applyText()
                // Within a transition, reaching CLOSED reopens the hint to complete the
                // hide-then-show cycle.
                if (this.isTransition)
                    this.setVisibility(true)
            }
            Hint.State.OPENED -> this.endTransition()
            else -> {}
        }
    }

    /**
     * Open hint with or without animation.
     * @param animation True to use animation, false otherwise.
     */
    @AccessOnDependencyThread
    fun open(animation: Boolean = true) {
        this.verifyAccess()
        this.targetState = Hint.State.OPENED

        when (this.state) {
            // Already opening or open, so nothing to do. During a transition the reopen is left to
            // onStateChanged.
            Hint.State.OPENING, Hint.State.OPENED -> {}
            else -> {
                if (this.isTransition)
                    return
                this.setVisibility(true, if (animation) 0 else 1)
            }
        }
    }

    /**
     * Called to start transition.
     * @return True to start transition, false otherwise.
     */
    @AccessOnDependencyThread
    protected fun startTransition(): Boolean {
        when (this.state) {
            Hint.State.OPENED -> {
                // A transition runs only when the hint was opened by open(). In other cases the
                // change is applied directly.
                if (this.targetState != Hint.State.OPENED)
                    return false
                this.setVisibility(false)
                this.isTransition = true
                return true
            }
            else -> return false
        }
    }
}
