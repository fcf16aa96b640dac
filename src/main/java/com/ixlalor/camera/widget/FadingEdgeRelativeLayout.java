/*
 * Fades the left and right edges of the layout's children by erasing their pixels with gradient
 * strips inside an offscreen layer. dispatchDraw opens the layer, lets the children draw into it,
 * then draws a DST_OUT gradient rectangle at each horizontal edge and restores the canvas, which
 * composites the faded result. The fade width is read from android:fadingEdgeLength once, at
 * construction. enableDarkFadingEdge switches the start edge to a gradient that stays opaque
 * longer; the start edge is the left one, or the right one in RTL.
 */
package com.ixlalor.camera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FadingEdgeRelativeLayout extends RelativeLayout {
    private FadingEdgeHelper m_FadingEdgeHelper;
    /**
     * Both flags default to false, so both edges use plain linear fades. A change made through
     * enableDarkFadingEdge shows only at the next draw, because that method does not invalidate
     * the view.
     */
    private boolean m_StartDardStyle;
    private boolean m_IsRTLLayout;

    public FadingEdgeRelativeLayout(Context context) {
        super(context);
        init(context, null);
    }

    public FadingEdgeRelativeLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FadingEdgeRelativeLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public FadingEdgeRelativeLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The layer must be saved before the children draw, so that DST_OUT erases only the
        // children's pixels and not whatever lies beneath this view.
        m_FadingEdgeHelper.saveCanvasLayer(canvas, getWidth(), getHeight());
        super.dispatchDraw(canvas);
        m_FadingEdgeHelper.drawHorizontal(canvas, getWidth(), getHeight(), m_StartDardStyle, m_IsRTLLayout);
        m_FadingEdgeHelper.restoreCanvas(canvas);
    }

    public void enableDarkFadingEdge(boolean startDarkStyle, boolean isRTL) {
        m_StartDardStyle = startDarkStyle;
        m_IsRTLLayout = isRTL;
    }

    private void init(Context context, AttributeSet attrs) {
        // Without attributes, as with the code-only constructor, the length stays 0. Both strips
        // then have zero width and nothing fades.
        int fadingLength = 0;
        if(attrs != null) {
            int[] ATTRS = new int[]{android.R.attr.fadingEdgeLength};
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTRS);
            fadingLength = typedArray.getDimensionPixelOffset(0, 0);
            typedArray.recycle();
        }

        m_FadingEdgeHelper = new FadingEdgeHelper(fadingLength);
    }

    private static class FadingEdgeHelper {
        private int fadingEdgeLength;

        private int saveCount;
        private final Paint startPaint;
        private final Paint endPaint;
        private final Matrix matrix;

        /**
         * darkShader is shared by both edges, but the RTL tests in drawHorizontal are exclusive,
         * so at most one edge uses it per draw.
         */
        private final Shader startShader;
        private final Shader darkShader;
        private final Shader endShader;

        FadingEdgeHelper(int fadingLength) {
            fadingEdgeLength = fadingLength;
            startPaint = new Paint();
            endPaint = new Paint();
            matrix = new Matrix();

            // Each gradient runs along the unit vertical from 0 to 1 and is scaled and rotated
            // later. Under DST_OUT, black erases the content fully and transparent leaves it
            // intact.
            startShader = new LinearGradient(0.0F, 0.0F, 0.0F, 1.0F, new int[]{Color.BLACK, Color.TRANSPARENT}, (float[])null, Shader.TileMode.CLAMP);
            // Nine evenly spaced stops keep the gradient black from 0 to 7/8 of its length. With a
            // length of 80px, 70px are erased fully and the fade spans the last 10px.
            darkShader = new LinearGradient(0.0f, 0.0f, 0.0f, 1.0f, new int[]{Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP);
            endShader = new LinearGradient(0.0F, 0.0F, 0.0F, 1.0F, new int[]{Color.BLACK, Color.TRANSPARENT}, (float[])null, Shader.TileMode.CLAMP);

            startPaint.setShader(startShader);
            startPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            endPaint.setShader(endShader);
            endPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        }

        public void saveCanvasLayer(Canvas canvas, int width, int height) {
            // Recording the count lets restoreToCount unwind the layer together with any saves
            // made after it.
            this.saveCount = canvas.getSaveCount();
            canvas.saveLayer(0.0F, 0.0F, (float)width, (float)height, (Paint)null, 31);

        }

        public void restoreCanvas(Canvas canvas) {
            canvas.restoreToCount(this.saveCount);
        }

        public void drawHorizontal(Canvas canvas, int width, int height, boolean startDarkStyle, boolean isRTL) {
            // Scaling by the length and then rotating -90° maps the unit vector (0,1) to (L,0).
            // The fade therefore runs from x=0, fully erased, to x=L, untouched, and is constant
            // along y.
            this.matrix.setScale(1.0F, (float)this.fadingEdgeLength);
            this.matrix.postRotate(-90.0F);
            this.matrix.postTranslate(0.0F, 0.0F);
            if (startDarkStyle && !isRTL) {
                this.darkShader.setLocalMatrix(this.matrix);
                this.startPaint.setShader(this.darkShader);
            } else {
                this.startShader.setLocalMatrix(this.matrix);
                this.startPaint.setShader(this.startShader);
            }

            canvas.drawRect(0.0F, 0.0F, (float)this.fadingEdgeLength, (float)height, this.startPaint);
            this.matrix.setScale(1.0F, (float)this.fadingEdgeLength);
            // Rotating +90° maps (0,L) to (-L,0), and the translation moves it to x=width. The
            // right strip is erased fully at the edge and clear at width-L.
            this.matrix.postRotate(90.0F);
            this.matrix.postTranslate((float)width, 0.0F);
            // In RTL the start edge is on the right, so the dark style moves to the end paint.
            if (startDarkStyle && isRTL) {
                this.darkShader.setLocalMatrix(this.matrix);
                this.endPaint.setShader(this.darkShader);
            } else {
                this.endShader.setLocalMatrix(this.matrix);
                this.endPaint.setShader(this.endShader);
            }

            canvas.drawRect((float)(width - this.fadingEdgeLength), 0.0F, (float)width, (float)height, this.endPaint);
        }

    }
}
