package com.ixlalor.camera.settings

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.CameraApp
import com.ixlalor.camera.R
import com.ixlalor.threading.UniqueDispatcherOperation

class WatermarkEditTextPreference(context: Context, attrs: AttributeSet): Preference(context, attrs){
    companion object{
        private val TAG = WatermarkEditTextPreference::class.java.simpleName
    }
    // Method to interface brandText change listener
    var brandTextChangedListener:((String)-> Unit)? = null

    // Stores all created view holders that bound to this instance for updating
    private val availableViewHolders = mutableSetOf<ViewHolder>()

    // Operation to save the persist string to preference
    private val persistStringOperation = UniqueDispatcherOperation(CameraApp.current()) { persistString(this.customNameText) }

    /**
     * The setter is private so the text changes only through typing or the persisted value, and
     * these stay in step.
     */
    var customNameText: String = ""
        private set


    // Interface to notify user has paused change
    @AccessOnDependencyThread
    fun notifyPause(){
        // This flushes a pending debounced save immediately, so the last edit is not lost when the
        // screen pauses. It does nothing if no save is scheduled.
        this.persistStringOperation.invokeIfScheduled()

    }

    // Called to bind view of preference to view holder
    @AccessOnDependencyThread
    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        if(holder == null)
            return
        val view = holder.itemView
        if(view != null){
            // The ViewHolder is cached in the view's tag, so a recycled view keeps one holder and
            // one TextWatcher instead of adding another on every bind.
            val viewHolder = view.tag as? ViewHolder ?: ViewHolder(view).also { view.tag = it }
            // Text is set only when it differs. This avoids a TextWatcher callback, and the
            // reschedule and listener call it triggers, on each rebind.
            if(viewHolder.editText?.text.toString() != this.customNameText)
                viewHolder.editText?.setText(this.customNameText)
            viewHolder.updateUI()
            // The set holds every bound holder so that later value or enabled changes update them
            // all. Entries are never removed.
            availableViewHolders.add(viewHolder)
        }
    }

    // Called to set default preference Value
    @AccessOnDependencyThread
    override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
        super.onSetInitialValue(restorePersistedValue, defaultValue)
        // The persisted string, or "" if none, replaces the current text. The views' visibility is
        // then refreshed, but their text is not.
        this.customNameText = this.getPersistedString("")
        for (viewHolder in this.availableViewHolders)
            viewHolder.updateUI()
    }

    // Called to set enabled for preference
    @AccessOnDependencyThread
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        for (viewHolder in this.availableViewHolders)
            viewHolder.updateUI()
    }

    // Class for holding the single line edit text and its label
    inner class ViewHolder(view: View) {
        // View holding the edit text
        var editText: EditText? = null
        // View holding the hint text of edit text
        var textView: TextView? = null

        //init edit text and text view
        init{
            view.findViewById<EditText>(R.id.edit_text)?.let {
                editText = it
                with(it) {
                    setSingleLine(true)
                    // Brand text is limited to 30 characters.
                    filters = arrayOf<InputFilter>(InputFilter.LengthFilter(30))
                    hint = context.getString(R.string.settings_watermark_name_edit_hint)
                    imeOptions = EditorInfo.IME_ACTION_DONE
                }

                with(it){
                    addTextChangedListener( object : TextWatcher{
                        // called with text change
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            val newValue = s.toString()
                            this@WatermarkEditTextPreference.customNameText = newValue
                            // The save runs 1500 ms after the last keystroke. Typing again within
                            // that window pushes it back.
                            this@WatermarkEditTextPreference.persistStringOperation.reschedule(1500)
                            this@WatermarkEditTextPreference.brandTextChangedListener?.invoke(newValue)
                            this@ViewHolder.updateUI()
                        }

                        override fun afterTextChanged(s: Editable?) {}
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    })
                }

            }

            view.findViewById<TextView>(R.id.label)?.let {
                textView = it
                with(it){
                    text = it.context.getString(R.string.settings_watermark_name_edit_hint)
                }
            }
        }

        // Called to update the UI
        fun updateUI() {
            // When the text is empty, the label is hidden and the editor is shown only while the
            // preference is enabled. When text is present, only the label is made visible, and the
            // editor's visibility stays as it was.
            if (this@WatermarkEditTextPreference.customNameText.isEmpty()) {
                this.textView?.visibility = View.GONE
                this.editText?.visibility =
                        if(this@WatermarkEditTextPreference.isEnabled) View.VISIBLE
                        else View.GONE
            }
            else
                this.textView?.visibility = View.VISIBLE
        }

    }
}
