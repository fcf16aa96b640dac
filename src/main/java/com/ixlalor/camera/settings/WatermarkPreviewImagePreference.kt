/*
 * Shows a live preview of the camera watermark inside the settings list. The outer preference
 * keeps the brand text, timestamp and watermark flags and forwards each change to a
 * WatermarkPreviewImageDrawable if one is bound. Values set before binding are kept in fields, and
 * onBindViewHolder replays them into the drawable. The inner drawable passes those values to a
 * watermark drawable from WatermarkDrawable.createDrawable and paints it as a strip along the
 * bottom of its bounds.
 */
package com.ixlalor.camera.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.R
import com.ixlalor.camera.drawable.OnePlusWatermarkDrawable
import com.ixlalor.camera.drawable.WatermarkDrawable

class WatermarkPreviewImagePreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    companion object {
        /**
         * Preference key.
         */
        const val KEY = "WatermarkPreviewImage"
        /**
         * [android.util.Log] TAG
         */
        private val TAG = WatermarkPreviewImagePreference::class.java.simpleName
    }

    private var previewImageDrawable: WatermarkPreviewImageDrawable? = null
    /**
     * Shared preference key of Lens count.
     */
    private var settingsKeyDisplayLensCount = ""

    /**
     * Brand text to be displayed.
     */
    @AccessOnDependencyThread
    var brandText: String = ""
        set(value) {
            // The value is stored even while no drawable exists yet, so onBindViewHolder can apply
            // it later.
            field = value
            this.previewImageDrawable?.brandText = value
        }

    /**
     * Whether timestamp is enabled or not.
     */
    @AccessOnDependencyThread
    var isTimeStampEnabled : Boolean = false
        set(value) {
            field = value
            this.previewImageDrawable?.also {
                // Enabling the timestamp first stamps the current time, so the preview shows "now"
                // and not a stale or zero time.
                if(value) it.dateTime = System.currentTimeMillis()
                it.isTimeStampEnabled = value
            }
        }

    /**
     * Whether watermark is enabled or not.
     */
    @AccessOnDependencyThread
    var isWatermarkEnabled: Boolean = false
        set(value) {
            field = value
            previewImageDrawable?.isSloganEnabled = value
        }

    /**
     * Called when preference is attached to hierarchy.
     */
    @AccessOnDependencyThread
    override fun onAttached() {
        super.onAttached()
        // onBindViewHolder reads this key to look up the lens count, so it must be set before the
        // first bind.
        this.settingsKeyDisplayLensCount = this.context.getString(R.string.settings_key_watermark_display_lens_count)
    }

    /**
     * Called to bind view to preference's ViewHolder.
     */
    @AccessOnDependencyThread
    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)

        // Returns early with no drawable change if the holder or the preview ImageView is missing.
        val previewImageView = holder?.itemView?.run {
            findViewById(R.id.preview_image) as ImageView?
        } ?: return
        // A recycled view that already holds the preview drawable keeps it, so only a fresh
        // ImageView gets a new drawable.
        if(previewImageView.drawable is WatermarkPreviewImageDrawable)
            this.previewImageDrawable = previewImageView.drawable as WatermarkPreviewImageDrawable
        else {
            // The lens count falls back to 0 when the shared preference has no stored value.
            this.previewImageDrawable = WatermarkPreviewImageDrawable(this.context, this.sharedPreferences.getInt(this.settingsKeyDisplayLensCount, 0))
            previewImageView.setImageDrawable(this.previewImageDrawable)
        }
        this.previewImageDrawable?.also { it ->
            it.brandText = this.brandText
            it.dateTime = System.currentTimeMillis()
            // The self-assignment runs the property setter, which copies the flag to the
            // drawable's isSloganEnabled.
            this.isWatermarkEnabled = this.isWatermarkEnabled
            it.isTimeStampEnabled = this.isTimeStampEnabled
        }
    }

    /**
     * Watermark preview image drawable.
     */
    class WatermarkPreviewImageDrawable(context: Context, maxLensCount: Int) : Drawable() {
        /**
         * Watermark drawable used to draw preview image.
         */
        private val watermarkDrawable: OnePlusWatermarkDrawable = WatermarkDrawable.createDrawable(context, maxLensCount)
        /**
         * Watermark height.
         */
        private val watermarkHeight: Int
        /**
         * Brand text to be displayed.
         */
        var brandText: String = ""
            set(value) {
                field = value
                this.watermarkDrawable.customName = value
                this.invalidateSelf()
            }
        /**
         * Date time.
         */
        var dateTime : Long = 0
            set(value) {
                field = value
                this.watermarkDrawable.dateTime = value
                this.invalidateSelf()
            }
        /**
         * Whether timestamp is enabled or not.
         */
        var isTimeStampEnabled : Boolean = false
            set(value) {
                field = value
                this.watermarkDrawable.isDateTimeEnable = value
                this.invalidateSelf()
            }

        /**
         * Whether watermark is enabled or not.
         */
        var isSloganEnabled : Boolean = false
            set(value) {
                field = value
                this.watermarkDrawable.isSloganEnabled = value
                this.invalidateSelf()
            }

        /**
         * The watermark strip height comes from a dimension resource and is converted to pixels.
         */
        init {
            this.watermarkHeight = context.resources.getDimensionPixelSize(R.dimen.watermark_height)
        }

        /**
         * Called when watermark is need to be drawn to canvas.
         */
        override fun draw(canvas: Canvas) {
            // Nothing is drawn when both the slogan and the timestamp are off, even if brand text
            // is set.
            if(this.isSloganEnabled || this.isTimeStampEnabled) {
                // The strip is the bottom watermarkHeight pixels at full width. For example,
                // bounds of 1080x1920 with a height of 150 give a Rect of (0, 1770, 1080, 1920)
                // when bounds.top is 0.
                this.watermarkDrawable.bounds = Rect(0, this.bounds.height() - watermarkHeight, this.bounds.width(), this.bounds.bottom)
                this.watermarkDrawable.draw(canvas)
            }
        }

        /**
         * Get opacity of drawable.
         */
        override fun getOpacity(): Int = 0

        /**
         * Set color filter.
         */
        override fun setColorFilter(colorFilter: ColorFilter?) {
            // The color filter is forwarded to the inner drawable because only that drawable
            // paints anything.
            this.watermarkDrawable.colorFilter = colorFilter
        }

        /**
         * Set alpha value.
         */
        override fun setAlpha(alpha: Int) {
            // Alpha is forwarded to the inner drawable in the same way as the color filter.
            this.watermarkDrawable.alpha = alpha
        }
    }
}
