/*
 * Draws a photo watermark made of a slogan title at the top left, an optional subtitle line under
 * it, an optional flag image to the title's right, and a date line and a time line aligned to the
 * right edge. The init block reads every base dimension from resources once, and each draw call
 * multiplies those sizes by `ratio`, so one instance can render at any output scale.
 * `setupDrawables` must run before `draw`, because it creates the text drawables that `draw` only
 * touches through `?.let`. `formatTimeToDateText` fills the date and time strings that `draw`
 * reads later.
 */
package com.ixlalor.camera.drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Typeface
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Device
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.camera.R
import com.ixlalor.custom.utils.OpCustomizeSettings
import com.ixlalor.drawable.ShadowDrawable
import com.ixlalor.drawable.ShadowTextDrawable
import java.text.DateFormat
import kotlin.math.roundToInt

/**
 * `maxLensCounts` chooses the lens wording of the default subtitle, and in `draw` a value above 1
 * is enough to show the subtitle line.
 */
class OnePlusWatermarkDrawable(context: Context, private val maxLensCounts: Int) : WatermarkDrawable(context) {
    private val baseCustomFlagDrawableWidth: Int
    private val baseCustomFlagDrawableMarginLeft: Int
    private val baseDateTimeTextHeight: Int
    private val baseDateTimeTextSize: Float
    private val baseSubtitleMarginTop: Int
    private val baseSubtitleTextHeight: Int
    private val baseSubtitleTextSize: Float
    private val baseTitleMarginLeft: Int
    private val baseTitleMarginTop: Int
    private val baseTitleTextHeight: Int
    private val baseTitleTextSize: Float
    private val baseTitleNoSubTitleMarginTop: Int
    /**
     * Set only for the JCC custom type in `setupDrawables`, so the flag is skipped in all other
     * builds.
     */
    private var customFlagDrawable: ShadowDrawable? = null
    private var customNameDrawable: ShadowTextDrawable? = null
    /**
     * Null until `formatTimeToDateText` runs, so the date drawable is given null text before that.
     */
    private var dateText: String? = null
    private var sloganDrawable: ShadowTextDrawable? = null
    private var timeStampDateDrawable: ShadowTextDrawable? = null
    private var timeStampTimeDrawable: ShadowTextDrawable? = null
    private var timeText: String? = null
    private var title: String

    companion object {
        const val DRAWABLE_SPACING = 20
        const val LETTER_SPACING = 0.1875f
        private val TAG = OnePlusWatermarkDrawable::class.java.simpleName
    }

    init {
        val resources = context.resources
        baseCustomFlagDrawableWidth = resources.getDimensionPixelSize(R.dimen.watermark_slogan_custom_flag_width)
        baseCustomFlagDrawableMarginLeft = resources.getDimensionPixelSize(R.dimen.watermark_slogan_custom_flag_margin_left)
        baseDateTimeTextHeight = resources.getDimensionPixelSize(R.dimen.watermark_subtitle_datetime_text_height)
        baseDateTimeTextSize = resources.getDimensionPixelSize(R.dimen.watermark_subtitle_datetime_text_size).toFloat()
        baseSubtitleMarginTop = resources.getDimensionPixelSize(R.dimen.watermark_slogan_subtitle_margin_top)
        baseSubtitleTextHeight = resources.getDimensionPixelSize(R.dimen.watermark_slogan_subtitle_text_height)
        baseSubtitleTextSize = resources.getDimensionPixelSize(R.dimen.watermark_slogan_subtitle_text_size).toFloat()
        baseTitleMarginLeft = resources.getDimensionPixelSize(R.dimen.watermark_slogan_title_margin_left)
        baseTitleMarginTop = resources.getDimensionPixelSize(R.dimen.watermark_slogan_title_margin_top)
        baseTitleTextHeight = resources.getDimensionPixelSize(R.dimen.watermark_slogan_title_text_height)
        baseTitleTextSize = resources.getDimensionPixelSize(R.dimen.watermark_slogan_title_text_size).toFloat()
        baseTitleNoSubTitleMarginTop = resources.getDimensionPixelSize(R.dimen.watermark_slogan_title_no_subtext_margin_top)
        baseWatermarkHeight = resources.getDimensionPixelSize(R.dimen.watermark_height)
        title = context.getString(R.string.watermark_slogan_title)
        // The subtitle is resolved once here. MCL devices on SM8150 get a fixed subtitle; all
        // others get the lens phrase inserted into the format string.
        var mSubtitle: String? = null
        if (OpCustomizeSettings.CUSTOM_TYPE.MCL == Device.getCustomType() && HardwarePlatform.current == HardwarePlatform.SM8150) {
            mSubtitle = context.getString(R.string.watermark_slogan_mcl_subtitle)
        } else {
            val format = context.getString(R.string.watermark_slogan_subtitle)
            if (maxLensCounts == 2) {
                mSubtitle = String.format(format, context.getString(R.string.watermark_slogan_dual))
            } else if (maxLensCounts == 3) {
                mSubtitle = String.format(format, context.getString(R.string.watermark_slogan_triple))
            } else if (maxLensCounts == 4) {
                mSubtitle = String.format(format, context.getString(R.string.watermark_slogan_quad))
            }
            // Lens counts other than 2, 3 or 4 (for example 1 or 5) leave no phrase, so the
            // subtitle becomes an empty string rather than null.
            if (mSubtitle == null) {
                mSubtitle = ""
            }
        }
        subtitle = mSubtitle
    }

    @AccessOnDependencyThread
    override fun draw(canvas: Canvas, ratio: Float) {
        val bounds = bounds
        // Each base size is scaled and rounded to whole pixels. For example, a base of 30 px at
        // ratio 0.5 gives 15 px.
        val drawableWidth = (baseCustomFlagDrawableWidth * ratio).roundToInt()
        val drawableMarginLeft = (baseCustomFlagDrawableMarginLeft * ratio).roundToInt()
        val customNameText = customNameText
        // The subtitle line is drawn when a custom name is set, or when the device has more than
        // one lens and so has a lens phrase.
        val shouldShowSubText = customNameText != null || maxLensCounts > 1
        val titleMarginLeft = (baseTitleMarginLeft * ratio).roundToInt()
        // With no subtitle line, the title uses a different top margin so that it sits in the
        // space the second line would take.
        val titleMarginTop = if (shouldShowSubText) {
            (baseTitleMarginTop * ratio).roundToInt()
        } else {
            (baseTitleNoSubTitleMarginTop * ratio).roundToInt()
        }
        val subtitleMarginTop = (baseSubtitleMarginTop * ratio).roundToInt()
        val titleTextHeight = (baseTitleTextHeight * ratio).roundToInt()
        val subtitleTextHeight = (baseSubtitleTextHeight * ratio).roundToInt()
        val titleTextSize = baseTitleTextSize * ratio
        val subtitleTextSize = baseSubtitleTextSize * ratio
        if (isSloganEnabled) {
            val rect = Rect()
            sloganDrawable?.let { sloganDrawable ->
                sloganDrawable.textSize = titleTextSize
                // The slogan is only as wide as its measured text, which lets the flag be placed
                // directly after it.
                sloganDrawable.getTextBounds(rect)
                val titleTextTop = bounds.top + titleMarginTop
                sloganDrawable.setBounds(titleMarginLeft, titleTextTop, titleMarginLeft + rect.width(), titleTextTop + titleTextHeight)
                sloganDrawable.draw(canvas)
            }
            if (shouldShowSubText) {
                // A custom name takes priority over the lens subtitle and is shown after
                // `customNamePrefix`, separated by a space.
                val subTitle = if (customNameText != null) "${customNamePrefix} ${this.customNameText}" else subtitle
                customNameDrawable?.let { customNameDrawable ->
                    customNameDrawable.text = subTitle
                    customNameDrawable.textSize = subtitleTextSize
                    ensureGetTextBounds(customNameDrawable, rect, subtitleTextSize)
                    // The subtitle is stacked under the slogan's bottom edge as just set. If there
                    // is no slogan drawable, it is measured from 0 instead.
                    val subTitleTextTop = (sloganDrawable?.bounds?.bottom ?: 0) + subtitleMarginTop
                    customNameDrawable.setBounds(titleMarginLeft, subTitleTextTop, titleMarginLeft + rect.width(), subTitleTextTop + subtitleTextHeight)
                    customNameDrawable.draw(canvas)
                }
            }
            customFlagDrawable?.let { customFlagDrawable ->
                val widthMargin = (sloganDrawable?.bounds?.right ?: 0) + drawableMarginLeft
                val left = widthMargin
                // Right and bottom are extended by the drawable's shadow padding
                val right = widthMargin + drawableWidth + 20
                val top = sloganDrawable?.bounds?.top ?: 0
                // The extra 20 here equals the DRAWABLE_SPACING right and bottom padding set on
                // the flag in `setupDrawables`.
                val bottom = (sloganDrawable?.bounds?.bottom ?: 0) + 20
                customFlagDrawable.setBounds(left, top, right, bottom)
                customFlagDrawable.draw(canvas)
            }
        }
        if (isDateTimeEnable) {
            // The date and time reuse the title and subtitle rows, so they line up with the slogan
            // block on the other side.
            val titleTextTop = bounds.top + titleMarginTop
            val titleTextBottom = titleTextTop + titleTextHeight
            val rect = Rect()
            timeStampDateDrawable?.let { timeStampDrawable ->
                timeStampDrawable.text = this.dateText
                timeStampDrawable.textSize = subtitleTextSize
                timeStampDrawable.letterSpacing = LETTER_SPACING
                ensureGetTextBounds(timeStampDrawable, rect, subtitleTextSize)
                // The text is right-aligned with a right margin equal to the title's left margin.
                // For example, width 1000, text 120 and margin 40 give left 840 and right 960.
                val rightOffset = bounds.width() - rect.width() - titleMarginLeft
                timeStampDrawable.setBounds(rightOffset, titleTextTop, rightOffset + rect.width(), titleTextBottom)
                timeStampDrawable.draw(canvas)
            }
            val rect1 = Rect()
            timeStampTimeDrawable?.let { timeStampDrawable ->
                timeStampDrawable.text = this.timeText
                timeStampDrawable.letterSpacing = LETTER_SPACING
                timeStampDrawable.textSize = subtitleTextSize
                ensureGetTextBounds(timeStampDrawable, rect1, subtitleTextSize)
                // The time goes on the second row, starting `subtitleMarginTop` below the bottom
                // of the date row.
                val subTitleTextTop = titleTextBottom + subtitleMarginTop
                val rightOffset = bounds.width() - rect1.width() - titleMarginLeft
                timeStampDrawable.setBounds(rightOffset, subTitleTextTop, rightOffset + rect1.width(), subTitleTextTop + subtitleTextHeight)
                timeStampDrawable.draw(canvas)
            }
        }
    }

    @AccessOnDependencyThread
    override fun formatTimeToDateText(timeInMs: Long) {
        // Both strings use the default locale's SHORT style, which is why date and time are
        // separate drawables on two rows.
        this.dateText = DateFormat.getDateInstance(DateFormat.SHORT).format(timeInMs)
        this.timeText = DateFormat.getTimeInstance(DateFormat.SHORT).format(timeInMs)
    }

    @AccessOnDependencyThread
    override fun setupDrawables(context: Context) {
        // Only the JCC custom type gets a logo flag. It is registered in `watermarkDrawables` and
        // also kept in its own field for positioning in `draw`.
        if (OpCustomizeSettings.CUSTOM_TYPE.JCC == Device.getCustomType()) {
            val drawable = ShadowDrawable(context, R.drawable.watermark_logo_jcc, R.style.WatermarkLogoShadow)
            drawable.setPaddings(0, 0, DRAWABLE_SPACING, DRAWABLE_SPACING)
            watermarkDrawables.add(drawable)
            this.customFlagDrawable = drawable
        }
        val roundedFixedTypeface = Typeface.createFromAsset(context.assets, "OnePlusSansText-55Rg.ttf")
        val h0ProTypeface = Typeface.createFromAsset(context.assets, "nhgoneplustext_regular.ttf")

        // The custom-name typeface uses a bespoke font file only for MCL on SM8150. Any failure or
        // null result while loading it falls back to the asset font used elsewhere.
        var mclTypeface: Typeface? = null
        if (OpCustomizeSettings.CUSTOM_TYPE.MCL == Device.getCustomType() && HardwarePlatform.current == HardwarePlatform.SM8150) {
            mclTypeface = try {
                Typeface.createFromFile("/op1/fonts/McLarenBespoke_Bd.ttf")
            } catch (e: Throwable) {
                null
            }
            if (mclTypeface == null) {
                mclTypeface = Typeface.createFromAsset(context.assets, "OnePlusSansText-55Rg.ttf")
            }
        } else {
            mclTypeface = Typeface.createFromAsset(context.assets, "OnePlusSansText-55Rg.ttf")
        }

        // The slogan text is fixed here at setup, while the text of the other three drawables is
        // set on every `draw`.
        this.sloganDrawable = createShadowTextDrawable().also {
            it.text = title
            it.setTextAppearance(context, R.style.WatermarkTextWithShadow)
            it.typeface = h0ProTypeface
        }

        this.customNameDrawable = createShadowTextDrawable().also {
            it.setTextAppearance(context, R.style.WatermarkTextWithShadow)
            it.typeface = mclTypeface
        }

        this.timeStampDateDrawable = createShadowTextDrawable().also {
            it.setTextAppearance(context, R.style.WatermarkTextWithShadow)
            it.typeface = roundedFixedTypeface
        }

        this.timeStampTimeDrawable = createShadowTextDrawable().also {
            it.setTextAppearance(context, R.style.WatermarkTextWithShadow)
            it.typeface = roundedFixedTypeface
        }

    }
}
