/*
 * Wraps another drawable and paints a blurred, tinted copy of its alpha channel under it. The
 * wrapped drawable is inset from this drawable's bounds by the paddings, and its bounds, state,
 * level, alpha and color filter are forwarded to it. The first draw() after any change builds the
 * shadow mask in updateShadow() and caches it. A change of bounds, state or level, or an
 * invalidation from the wrapped drawable, clears m_IsShadowValid so the next draw rebuilds the
 * mask. A shadow color of zero skips the shadow entirely.
 */
package com.ixlalor.drawable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable which draws another drawable with a shadow under it; the shadow (color, radius, offset) comes from the
 * android:shadowColor, android:shadowRadius, android:shadowDx and android:shadowDy items of a style.
 */
public class ShadowDrawable extends Drawable implements Drawable.Callback {

    // Attributes of shadow style.
    private static final int[] SHADOW_ATTRS = {
            android.R.attr.shadowColor,
            android.R.attr.shadowDx,
            android.R.attr.shadowDy,
            android.R.attr.shadowRadius };

    // Fields.
    private final Drawable m_Drawable;
    /**
     * Space kept on each side between this drawable's bounds and the wrapped drawable's bounds; it
     * is added to the intrinsic size and subtracted in onBoundsChange().
     */
    private final Rect m_Paddings = new Rect();
    /**
     * Draws the cached mask; because the mask holds only alpha, drawing it with this paint fills
     * it with the paint's color.
     */
    private final Paint m_ShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Used only while extracting the mask; it carries the blur filter when the radius is positive.
     */
    private final Paint m_BlurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float m_ShadowDx;
    private final float m_ShadowDy;
    private final float m_ShadowRadius;
    /**
     * Cached shadow mask; null until the first build, and null again whenever the wrapped bounds
     * are empty.
     */
    private Bitmap m_ShadowBitmap;
    /**
     * Filled by extractAlpha() with the mask's position relative to the source bitmap; a blur
     * spreads the mask past the source, so this offset moves it back to stay aligned.
     */
    private final int[] m_ShadowOffset = new int[2];
    /**
     * False means the cached mask no longer matches the wrapped drawable and draw() must rebuild
     * it first.
     */
    private boolean m_IsShadowValid;


    /**
     * Initialize new ShadowDrawable instance.
     * @param context Context.
     * @param drawableResId Resource ID of drawable to draw.
     * @param shadowStyleResId Resource ID of shadow style, 0 for no shadow.
     */
    public ShadowDrawable(Context context, int drawableResId, int shadowStyleResId) {
        this(context, context.getDrawable(drawableResId), shadowStyleResId);
    }


    /**
     * Initialize new ShadowDrawable instance.
     * @param context Context.
     * @param drawable Drawable to draw.
     * @param shadowStyleResId Resource ID of shadow style, 0 for no shadow.
     */
    public ShadowDrawable(Context context, Drawable drawable, int shadowStyleResId) {
        m_Drawable = drawable;
        int shadowColor = 0;
        float dx = 0, dy = 0, radius = 0;
        if (shadowStyleResId != 0) {
            // Indices 0 to 3 follow the order of SHADOW_ATTRS: color, dx, dy, radius. Items
            // missing from the style read as 0, so a style without shadowColor gives color 0 and
            // no shadow.
            TypedArray array = context.obtainStyledAttributes(shadowStyleResId, SHADOW_ATTRS);
            try {
                shadowColor = array.getColor(0, 0);
                dx = array.getFloat(1, 0);
                dy = array.getFloat(2, 0);
                radius = array.getFloat(3, 0);
            } finally {
                // Recycled in finally so the TypedArray is returned even if reading a value
                // throws.
                array.recycle();
            }
        }
        m_ShadowDx = dx;
        m_ShadowDy = dy;
        m_ShadowRadius = radius;
        m_ShadowPaint.setColor(shadowColor);
        // With a radius of 0 or less no filter is set, and the shadow is an unblurred silhouette.
        if (radius > 0)
            m_BlurPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        // Registering as callback routes the wrapped drawable's invalidate and schedule requests
        // through this drawable, which is how its changes reach invalidateDrawable().
        if (drawable != null)
            drawable.setCallback(this);
    }


    // Draw shadow and drawable.
    @Override
    public void draw(Canvas canvas) {
        if (m_Drawable == null)
            return;
        // A color of 0 means no shadow, so neither a mask build nor a bitmap draw happens.
        if (m_ShadowPaint.getColor() != 0) {
            if (!m_IsShadowValid)
                this.updateShadow();
            if (m_ShadowBitmap != null) {
                // Position is the wrapped drawable's top-left plus the mask offset plus the style
                // offset; for example, left 10, mask offset -3 and dx 2 put the shadow at x 9.
                canvas.drawBitmap(m_ShadowBitmap, m_Drawable.getBounds().left + m_ShadowOffset[0] + m_ShadowDx,
                        m_Drawable.getBounds().top + m_ShadowOffset[1] + m_ShadowDy, m_ShadowPaint);
            }
        }
        // Drawn after the shadow so the drawable covers it.
        m_Drawable.draw(canvas);
    }


    // Get intrinsic height.
    @Override
    public int getIntrinsicHeight() {
        // A negative intrinsic size means the wrapped drawable has none, so -1 is returned instead
        // of adding the paddings to it.
        if (m_Drawable == null || m_Drawable.getIntrinsicHeight() < 0)
            return -1;
        return m_Drawable.getIntrinsicHeight() + m_Paddings.top + m_Paddings.bottom;
    }


    // Get intrinsic width.
    @Override
    public int getIntrinsicWidth() {
        if (m_Drawable == null || m_Drawable.getIntrinsicWidth() < 0)
            return -1;
        return m_Drawable.getIntrinsicWidth() + m_Paddings.left + m_Paddings.right;
    }


    // Get opacity.
    @Override
    public int getOpacity() {
        // Always translucent, because the shadow is partly transparent and the paddings leave
        // empty space.
        return PixelFormat.TRANSLUCENT;
    }


    // Called when drawable needs to be redrawn.
    @Override
    public void invalidateDrawable(Drawable who) {
        // The wrapped drawable's look changed, so the cached mask is stale before this drawable is
        // redrawn.
        m_IsShadowValid = false;
        this.invalidateSelf();
    }


    // Check whether drawable is stateful.
    @Override
    public boolean isStateful() {
        return (m_Drawable != null && m_Drawable.isStateful());
    }


    // Called when bounds changed.
    @Override
    protected void onBoundsChange(Rect bounds) {
        if (m_Drawable != null) {
            // Inset by the paddings; for example, bounds (0,0,100,100) with paddings (4,4,4,8)
            // give the wrapped drawable (4,4,96,92).
            m_Drawable.setBounds(bounds.left + m_Paddings.left, bounds.top + m_Paddings.top,
                    bounds.right - m_Paddings.right, bounds.bottom - m_Paddings.bottom);
        }
        m_IsShadowValid = false;
    }


    // Called when state changed.
    @Override
    protected boolean onStateChange(int[] state) {
        // Only a change the wrapped drawable reports as visible marks the shadow stale and is
        // reported upward.
        if (m_Drawable != null && m_Drawable.setState(state)) {
            m_IsShadowValid = false;
            return true;
        }
        return false;
    }


    // Called when level changed.
    @Override
    protected boolean onLevelChange(int level) {
        if (m_Drawable != null && m_Drawable.setLevel(level)) {
            m_IsShadowValid = false;
            return true;
        }
        return false;
    }


    // Schedule drawable.
    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // Forwards the wrapped drawable's animation frames to this drawable's own callback.
        this.scheduleSelf(what, when);
    }


    // Set alpha.
    @Override
    public void setAlpha(int alpha) {
        if (m_Drawable != null)
            m_Drawable.setAlpha(alpha);
        // The shadow paint takes the same alpha so the shadow fades with the drawable; the color
        // filter in setColorFilter() is not applied to the shadow.
        m_ShadowPaint.setAlpha(alpha);
        this.invalidateSelf();
    }


    // Set color filter.
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (m_Drawable != null)
            m_Drawable.setColorFilter(colorFilter);
        this.invalidateSelf();
    }


    /**
     * Set paddings around the drawable, to leave room for its shadow.
     * @param left Left padding.
     * @param top Top padding.
     * @param right Right padding.
     * @param bottom Bottom padding.
     */
    public void setPaddings(int left, int top, int right, int bottom) {
        m_Paddings.set(left, top, right, bottom);
        // Re-applies the current bounds so the wrapped drawable is inset by the new paddings at
        // once, without waiting for a bounds change.
        this.onBoundsChange(this.getBounds());
        this.invalidateSelf();
    }


    // Unschedule drawable.
    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        this.unscheduleSelf(what);
    }


    // Update alpha bitmap of drawable to draw shadow with.
    private void updateShadow() {
        // Set before the empty-bounds return so an empty drawable does not retry the build on
        // every draw.
        m_IsShadowValid = true;
        Rect bounds = m_Drawable.getBounds();
        if (bounds.isEmpty()) {
            m_ShadowBitmap = null;
            return;
        }
        // Offscreen copy the size of the wrapped drawable; the translate maps its bounds' top-left
        // to the bitmap origin.
        Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-bounds.left, -bounds.top);
        m_Drawable.draw(canvas);
        // The old mask is recycled only once the new source has been drawn.
        if (m_ShadowBitmap != null)
            m_ShadowBitmap.recycle();
        // With the blur paint, extractAlpha() returns an alpha-only mask that may be larger than
        // the source and writes its offset into m_ShadowOffset.
        m_ShadowBitmap = bitmap.extractAlpha(m_BlurPaint, m_ShadowOffset);
        // The full-color copy is only a source for the mask and is freed at once.
        bitmap.recycle();
    }
}
