package com.ixlalor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixlalor.base.Handle;
import com.ixlalor.base.Log;
import com.ixlalor.util.Geometry;
import com.ixlalor.util.TransformedRect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Image clip editor.
 */
public class ImageClipEditor extends TransformedImageViewer {

	/**
	 * Clip callback.
	 */
	public static abstract class ClipCallback {
	
		/**
		 * Called when clip rectangle updated.
		 * @param editor The editor has clip rectangle been updated.
		 * @param left X left of clip rectangle.
		 * @param top Y top of clip rectangle.
		 * @param right X right of clip rectangle.
		 * @param bottom Y bottom of clip rectangle.
		 * @param fromUser True if clip rectangle updated by user.
		 */
		public void onClipRectUpdated(ImageClipEditor editor, int left, int top, int right, int bottom, boolean fromUser) { }
		
	}
	
	
	/**
	 * Clip mode.
	 */
	public enum ClipMode {
		
		/**
		 * Do clip operation before transformation to image.
		 */
		CLIP_BEFORE_TRANSFORMATION,
		
		/**
		 * Do clip operation after transformation to image.
		 */
		CLIP_AFTER_TRAMSFORMATION,
	}
	
	
	// Constants
	private static final float CLIP_RECT_CONTROL_POINT_RADIUS = 75;
	private static final int DEFAULT_IMAGE_MASK_ALPHA = 0x7F;
	private static final int DEFAULT_IMAGE_MASK_COLOR = 0xFF000000;
	private static final long DURATION_CENTER_DISPLAYED_CLIP_RECT = 1000;
	private static final float MIN_MOVING_DISPLAYED_CLIP_RECT_VERTEX_DISTANCE = 1;
	/** Vertex index of top-left corner in clip rectangle vertices. */
	protected static final int CLIP_RECT_VERTEX_INDEX_TOP_LEFT = 0;
	/** Vertex index of top-right corner in clip rectangle vertices. */
	protected static final int CLIP_RECT_VERTEX_INDEX_TOP_RIGHT = 1;
	/** Vertex index of bottom-right corner in clip rectangle vertices. */
	protected static final int CLIP_RECT_VERTEX_INDEX_BOTTOM_RIGHT = 2;
	/** Vertex index of bottom-left corner in clip rectangle vertices. */
	protected static final int CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT = 3;
	/** X index of top-left corner in clip rectangle vertices. */
	protected static final int CLIP_RECT_VERTEX_INDEX_TOP_LEFT_X = CLIP_RECT_VERTEX_INDEX_TOP_LEFT * 2;
	/** Y index of top-left corner in clip rectangle vertices. */
	protected static final int CLIP_RECT_VERTEX_INDEX_TOP_LEFT_Y = CLIP_RECT_VERTEX_INDEX_TOP_LEFT * 2 + 1;
	/** X index of top-right corner in clip rectangle vertices. */
	protected static final int CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_X = CLIP_RECT_VERTEX_INDEX_TOP_RIGHT * 2;
	/** Y index of top-right corner in clip rectangle vertices. */
	protected static final int CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_Y = CLIP_RECT_VERTEX_INDEX_TOP_RIGHT * 2 + 1;
	/** X index of bottom-right corner in clip rectangle vertices. */
	protected static final int CLIP_RECT_VERTEX_INDEX_BOTTOM_RIGHT_X = CLIP_RECT_VERTEX_INDEX_BOTTOM_RIGHT * 2;
	/** Y index of bottom-right corner in clip rectangle vertices. */
	protected static final int CLIP_RECT_VERTEX_INDEX_BOTTOM_RIGHT_Y = CLIP_RECT_VERTEX_INDEX_BOTTOM_RIGHT * 2 + 1;
	/** X index of bottom-left corner in clip rectangle vertices. */
	protected static final int CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_X = CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT * 2;
	/** Y index of bottom-left corner in clip rectangle vertices. */
	protected static final int CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_Y = CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT * 2 + 1;
	protected static final int PIVOT_FLAG_LEFT = 1;
	protected static final int PIVOT_FLAG_TOP = 1 << 1;
	protected static final int PIVOT_FLAG_RIGHT = 1 << 2;
	protected static final int PIVOT_FLAG_BOTTOM = 1 << 3;
	protected static final int PIVOT_FLAG_CENTER_X = PIVOT_FLAG_LEFT | PIVOT_FLAG_RIGHT;
	protected static final int PIVOT_FLAG_CENTER_Y = PIVOT_FLAG_TOP | PIVOT_FLAG_BOTTOM;
	protected static final int PIVOT_FLAG_CENTER = PIVOT_FLAG_CENTER_X | PIVOT_FLAG_CENTER_Y;
	
	
	// Private fields
	private final List<ClipCallback> m_ClipCallbacks = new ArrayList<>();
	private ClipMode m_ClipMode = ClipMode.CLIP_BEFORE_TRANSFORMATION;
	private Paint m_DefaultClearPaint;
	private Paint m_DefaultClipRectBorderPaint;
	private Paint m_DefaultImageMaskLayerPaint;
	private Paint m_DefaultImageMaskPaint;
	private Path m_DefaultImageMaskPath;
	private final Path m_DisplayedClipRectPath = new Path();
	private final float[] m_DisplayedClipRectVertices = new float[8];
	private float m_FixedClipRectWidthHeightRatio;
	private boolean m_HasClipRect;
	private boolean m_IsCenteringDisplayedClipRectScheduled;
	private boolean m_IsDisplayedClipRectCentered = true;
	private boolean m_IsDisplayedClipRectMovingByUser;
	private boolean m_IsEditable = true;
	private boolean m_IsEditorVisible = true;
	protected boolean m_IsIgnoreXPos = false;
	protected boolean m_IsIgnoreYPos = false;
	private boolean m_KeepDisplayedClipRectAtCenter = true;
	private int m_MovingDisplayedClipRectVertexIndex;
	private final Rect m_MinClipRect = new Rect();
	private final Rect m_OriginalClipRect = new Rect();
	private final TransformedRect m_OriginalTransformedImageRect = new TransformedRect();
	protected int m_PivotIndex = 0;
	private boolean m_ShowClippedImageOnly;
	private final List<Handle> m_SuspendCenteringClipRectHandles = new ArrayList<>();
	private Path m_TempPath;
	private final RectF m_TempClipRect = new RectF();
	private final RectF m_TempClipRectAUIB = new RectF();
	private final RectF m_TempClipRectCDCRV = new RectF();
	private final RectF m_TempClipRectCR = new RectF();
	private final RectF m_TempClipRectDCRV = new RectF();
	private final RectF m_TempClipRectMDCR = new RectF();
	private final Rect m_TempClipRectRounded = new Rect();
	private final RectF m_TempDrawingClipBounds = new RectF();
	private final Rect m_TempImageBounds = new Rect();
	private final RectF m_TempImageRectAUIB = new RectF();
	private final RectF m_TempImageRectCR = new RectF();
	private final RectF m_TempImageRectDCRV = new RectF();
	private final RectF m_TempImageRectMDCR = new RectF();
	private final float[] m_TempVertices = new float[10];
	private final float[] m_TempVerticesAUIB = new float[10];
	private final float[] m_TempVerticesCR = new float[10];
	private final float[] m_TempVerticesDCRV = new float[10];
	private final float[] m_TempVerticesMDCR = new float[10];
	private final TransformedRect m_TransformedImageRect = new TransformedRect();
	
	
	// Scheduled action to move displayed clip rectangle to center.
	private final Runnable m_CenterDisplayedClipRectAction = new Runnable() {
		@Override
		public void run() {
			moveDisplayedClipRectToCenter(true);
		}
	};
	
	
	/**
	 * Initialize new ImageClipEditor instance.
	 * @param context Context.
	 * @param attrs Attribute set.
	 */
	public ImageClipEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// setup default value
		super.setFitToViewOnly(false);
		this.changeToUserImageBounds();
	}
	
	
	/**
	 * Add callback to get calling while clip rectangle changes.
	 * @param callback Clip callback.
	 */
	public void addClipCallback(ClipCallback callback) {
		this.m_ClipCallbacks.add(callback);
	}
	
	
	// Calculate scale and offset for clip rectangle.
	@Override
	protected void calculateAdjustedUserImageBounds(int viewWidth, int viewHeight, float pivotX, float pivotY, Rect targetBounds, Rect resultBounds) {
		// check whether editable or not
		if(!this.m_HasClipRect || !this.m_IsEditable) {
			super.calculateAdjustedUserImageBounds(viewWidth, viewHeight, pivotX, pivotY, targetBounds, resultBounds);
			// Even when the clip rectangle is not editable, showing only the clipped region still
			// centers or edge-fills that region within the padding, in the same way as the
			// editable branch further down.
			if(this.m_HasClipRect && this.m_ShowClippedImageOnly) {
				int startX = this.getPaddingLeft();
				int startY = this.getPaddingTop();
				int endX = viewWidth - this.getPaddingRight();
				int endY = viewHeight - this.getPaddingBottom();
				float contentWidth = endX - startX;
				float contentHeight = endY - startY;
				if(contentWidth <= 0 || contentHeight <= 0)
					return;
				float viewCenterX = startX + (contentWidth / 2);
				float viewCenterY = startY + (contentHeight / 2);
				// calculate clip rect vertices
				this.calculateDisplayedClipRectVertices(resultBounds, this.m_OriginalClipRect, this.m_ClipMode, PIVOT_FLAG_CENTER, this.m_TempVerticesAUIB);
				Geometry.getBoundingBox(this.m_TempClipRectAUIB, this.m_TempVerticesAUIB, 0, 4);
				// check content size
				if(this.m_TempClipRectAUIB.width() > contentWidth || this.m_TempClipRectAUIB.height() > contentHeight) {
					// adjust horizontal position
					if(this.m_TempClipRectAUIB.width() <= contentWidth) {
						float offsetX = viewCenterX - this.m_TempClipRectAUIB.centerX();
						resultBounds.offset(Math.round(offsetX), 0);
					}
					else if(this.m_TempClipRectAUIB.left > startX) {
						float offset = startX - this.m_TempClipRectAUIB.left;
						resultBounds.offset(Math.round(offset), 0);
					}
					else if(this.m_TempClipRectAUIB.right < endX){
						float offset = endX - this.m_TempClipRectAUIB.right;
						resultBounds.offset(Math.round(offset), 0);
					}
					// adjust vertical position
					if(this.m_TempClipRectAUIB.height() <= contentHeight) {
						float offsetY = viewCenterY - this.m_TempClipRectAUIB.centerY();
						resultBounds.offset(0, Math.round(offsetY));
					}
					else if(this.m_TempClipRectAUIB.top > startY) {
						float offset = startY - this.m_TempClipRectAUIB.top;
						resultBounds.offset(0, Math.round(offset));
					}
					else if(this.m_TempClipRectAUIB.bottom < endY) {
						float offset = endY - this.m_TempClipRectAUIB.bottom;
						resultBounds.offset(0, Math.round(offset));
					}
				}
				else {
					// If the clip fits the content, the image is placed with the clip region
					// centered and scaled to fit, which overwrites resultBounds.
					this.calculateCenteredDisplayedClipRectVertices(this.m_OriginalClipRect, this.m_ClipMode, this.m_TempVerticesAUIB, resultBounds);
				}
			}
			return;
		}
		
		// prepare
		this.prepareTransformedImageRect(targetBounds, this.m_TransformedImageRect);
		
		// do auto scaling and adjust position
		this.calculateAdjustedUserImageBounds(viewWidth, viewHeight, pivotX, pivotY, targetBounds, this.m_TransformedImageRect, this.m_DisplayedClipRectVertices, resultBounds);
	}
	
	
	// Calculate image position and size.
	// [resultBounds] can be [targetBounds].
	protected void calculateAdjustedUserImageBounds(int viewWidth, int viewHeight, float pivotX, float pivotY, Rect targetBounds, TransformedRect transformedImageRect, float[] displayedClipRectVertices, Rect resultBounds) {
		// copy original bounds
		if(resultBounds != targetBounds)
			resultBounds.set(targetBounds);
		// sort() makes sure later width and height values are not negative when callers pass
		// flipped bounds.
		resultBounds.sort();
		
		// check whether editable or not
		if(this.m_IsEditable || !this.m_ShowClippedImageOnly) {
			// get original vertices which transformed image maps to
			transformedImageRect.getOriginalRect(this.m_TempImageRectAUIB);
			transformedImageRect.mapToOriginalRectangle(this.m_TempVerticesAUIB, 0, displayedClipRectVertices, 0, 4);
			
			// get size
			float testImageWidth;
			float testImageHeight;
			float minClipWidth = this.getMinClipWidth();
			float minClipHeight = this.getMinClipHeight();
			switch(this.m_ClipMode) {
				case CLIP_BEFORE_TRANSFORMATION:
					// testImage sizes are the minimum clip size as a fraction of the image.
					// Dividing the clip box by them gives the largest image extent that still
					// keeps the minimum clip size reachable. For example, a minimum of 100 in a
					// 1000 wide image gives 0.1, so a 300 wide clip box allows a displayed width
					// of up to 3000.
					testImageWidth = minClipWidth / this.getOriginalIntrinsicImageWidth();
					testImageHeight = minClipHeight / this.getOriginalIntrinsicImageHeight();
					break;
				case CLIP_AFTER_TRAMSFORMATION:
					testImageWidth = minClipWidth / this.getIntrinsicImageWidth();
					testImageHeight = minClipHeight / this.getIntrinsicImageHeight();
					break;
				default:
					testImageWidth = 1;
					testImageHeight = 1;
					break;
			}

			// scale to fit clip rect
			Geometry.getBoundingBox(this.m_TempClipRectAUIB, this.m_TempVerticesAUIB, 0, 4);
			float clipRectWidth = this.m_TempClipRectAUIB.width() / testImageWidth;
			float clipRectHeight = this.m_TempClipRectAUIB.height() / testImageHeight;
			// The image is only ever scaled down, about the clip center, once it is larger than
			// that extent. That caps zoom-in so the clip box cannot drop below the minimum in
			// image pixels.
			if(this.m_TempImageRectAUIB.width() > clipRectWidth
					|| this.m_TempImageRectAUIB.height() > clipRectHeight) {
				float scale = Math.min(clipRectWidth / this.m_TempImageRectAUIB.width(), clipRectHeight / this.m_TempImageRectAUIB.height());
				Geometry.scaleRect(this.m_TempImageRectAUIB, this.m_TempImageRectAUIB, scale, scale, this.m_TempClipRectAUIB.centerX(), this.m_TempClipRectAUIB.centerY());
			}
			
			// adjust position
			Geometry.adjustRectToContainsPoints(this.m_TempImageRectAUIB, this.m_TempImageRectAUIB, this.m_TempVerticesAUIB, 0, 4, 0x10003);
			Geometry.convertRectToPoints(this.m_TempImageRectAUIB, this.m_TempVerticesAUIB, 0);
			transformedImageRect.mapFromOriginalRectangle(this.m_TempVerticesAUIB, 0, this.m_TempVerticesAUIB, 0, 4);
			Geometry.getBoundingBox(this.m_TempImageRectAUIB, this.m_TempVerticesAUIB, 0, 4);
			this.m_TempImageRectAUIB.round(resultBounds);
		}
		else {
			// check content size
			int imageWidth = viewWidth - this.getPaddingLeft() - this.getPaddingRight();
			int imageHeight = viewHeight - this.getPaddingTop() - this.getPaddingBottom();
			if(imageWidth <= 0 || imageHeight <= 0)
				return;
			
			// calculate clip rect vertices
			if(!this.m_IsEditable)
				this.calculateDisplayedClipRectVertices(resultBounds, this.m_OriginalClipRect, this.m_ClipMode, PIVOT_FLAG_CENTER, this.m_DisplayedClipRectVertices);
			
			// scale
			System.arraycopy(this.m_DisplayedClipRectVertices, 0, this.m_TempVerticesAUIB, 0, 8);
			Geometry.getBoundingBox(this.m_TempClipRectAUIB, this.m_TempVerticesAUIB, 0, 4);
			float scale = Math.min((float)imageWidth / this.m_TempClipRectAUIB.width(), (float)imageHeight / this.m_TempClipRectAUIB.height());
			// In the read-only clipped view the clip area is only ever enlarged to fill the
			// content area. Scales of 1.001 and below are skipped so rounding jitter does not
			// cause tiny rescales.
			if(scale > 1 && Math.abs(scale - 1) > 0.001f) {
				Geometry.scaleRect(this.m_TempClipRectAUIB, this.m_TempClipRectAUIB, scale, scale, pivotX, pivotY);
				Geometry.scaleRect(resultBounds, resultBounds, scale, scale, pivotX, pivotY);
			}
			
			// adjust position
			if(this.m_TempClipRectAUIB.width() <= imageWidth) {
				float offsetX = this.getPaddingLeft() + (imageWidth / 2) - this.m_TempClipRectAUIB.centerX();
				resultBounds.offset(Math.round(offsetX), 0);
			}
			else if(this.m_TempClipRectAUIB.left > this.getPaddingLeft()) {
				float offset = this.getPaddingLeft() - this.m_TempClipRectAUIB.left;
				resultBounds.offset(Math.round(offset), 0);
			}
			else if(this.m_TempClipRectAUIB.right < viewWidth - this.getPaddingRight()){
				float offset = viewWidth - this.getPaddingRight() - this.m_TempClipRectAUIB.right;
				resultBounds.offset(Math.round(offset), 0);
			}
			
			if(this.m_TempClipRectAUIB.height() <= imageHeight) {
				float offsetY = this.getPaddingTop() + (imageHeight / 2) - this.m_TempClipRectAUIB.centerY();
				resultBounds.offset(0, Math.round(offsetY));
			}
			else if(this.m_TempClipRectAUIB.top > this.getPaddingTop()) {
				float offset = this.getPaddingTop() - this.m_TempClipRectAUIB.top;
				resultBounds.offset(0, Math.round(offset));
			}
			else if(this.m_TempClipRectAUIB.bottom < viewHeight - this.getPaddingBottom()) {
				float offset = viewHeight - this.getPaddingBottom() - this.m_TempClipRectAUIB.bottom;
				resultBounds.offset(0, Math.round(offset));
			}
		}
	}
	
	
	// Calculate image bounds and displayed clip rectangle vertices which put clip rectangle at center of view.
	protected boolean calculateCenteredDisplayedClipRectVertices(Rect clipRect, ClipMode clipMode, float[] displayedClipRectVertices, Rect targetImageBounds) {
		// get view size
		int startX = this.getPaddingLeft();
		int startY = this.getPaddingTop();
		int endX = this.getWidth() - this.getPaddingRight();
		int endY = this.getHeight() - this.getPaddingBottom();
		float contentWidth = endX - startX;
		float contentHeight = endY - startY;
		if(contentWidth <= 0 || contentHeight <= 0)
			return false;
		float viewCenterX = startX + (contentWidth / 2);
		float viewCenterY = startY + (contentHeight / 2);
		
		// calculate clip rect vertices
		targetImageBounds.set(0, 0, this.getIntrinsicImageWidth(), this.getIntrinsicImageHeight());
		this.calculateDisplayedClipRectVertices(targetImageBounds, clipRect, clipMode, PIVOT_FLAG_CENTER, displayedClipRectVertices);
		Geometry.getBoundingBox(this.m_TempClipRectCDCRV, displayedClipRectVertices, 0, 4);
		
		// move to center
		float offsetX = viewCenterX - this.m_TempClipRectCDCRV.centerX();
		float offsetY = viewCenterY - this.m_TempClipRectCDCRV.centerY();
		// The image is offset so that the clip box center lands on the view center, then scaled
		// about the view center. The clip therefore stays centered while it grows to touch the
		// content edges on one axis.
		targetImageBounds.offset(Math.round(offsetX), Math.round(offsetY));
		if(clipMode == ClipMode.CLIP_AFTER_TRAMSFORMATION) {
			// The clip box is rectangle-based in clip-after mode, so it is moved and scaled by
			// hand along with the image. It is then mapped back to original bounds and rounded to
			// rebuild the vertices.
			offsetX = viewCenterX - this.m_TempClipRectCDCRV.centerX();
			offsetY = viewCenterY - this.m_TempClipRectCDCRV.centerY();
			this.m_TempClipRectCDCRV.offset(offsetX, offsetY);
		}
		
		// scale
		float scale = Math.min(contentWidth / this.m_TempClipRectCDCRV.width(), contentHeight / this.m_TempClipRectCDCRV.height());
		Geometry.scaleRect(targetImageBounds, targetImageBounds, scale, scale, viewCenterX, viewCenterY);
		if(clipMode == ClipMode.CLIP_AFTER_TRAMSFORMATION)
			Geometry.scaleRect(this.m_TempClipRectCDCRV, this.m_TempClipRectCDCRV, scale, scale, viewCenterX, viewCenterY);
		
		// convert to customized pivot
		switch(clipMode) {
			case CLIP_BEFORE_TRANSFORMATION:
				this.calculateDisplayedClipRectVertices(targetImageBounds, clipRect, clipMode, PIVOT_FLAG_CENTER, displayedClipRectVertices);
				break;
			case CLIP_AFTER_TRAMSFORMATION:
				this.mapClipRectToOriginalImageBounds(targetImageBounds, this.m_TempClipRectCDCRV);
				this.m_TempClipRectCDCRV.round(this.m_TempClipRectRounded);
				this.calculateDisplayedClipRectVertices(targetImageBounds, this.m_TempClipRectRounded, clipMode, PIVOT_FLAG_CENTER, displayedClipRectVertices);
				break;
			default:
				break;
		}
		
		// complete
		return true;
	}
	
	
	// Calculate clip rectangle.
	protected void calculateClipRect(Rect imageBounds, TransformedRect transformedImageRect, ClipMode clipMode, int minClipWidth, int minClipHeight, float[] displayedClipRectVertices, int pivotFlags, Rect resultClipRect) {
		// map displayed clip rect vertices to original bounds
		switch(clipMode) {
			case CLIP_BEFORE_TRANSFORMATION:
				transformedImageRect.mapToOriginalRectangle(this.m_TempVerticesCR, 0, displayedClipRectVertices, 0, 4);
				Geometry.getBoundingBox(this.m_TempClipRectCR, this.m_TempVerticesCR, 0, 4);
				break;
			case CLIP_AFTER_TRAMSFORMATION:
				// In clip-after-transformation mode the minimum size is given in original image
				// pixels, so it is scaled to displayed pixels by width ratio only. For example, a
				// minimum of 100 with a 540 wide display of a 1080 image gives ceil(50) = 50.
				float scale = ((float)imageBounds.width()) / this.getOriginalIntrinsicImageWidth();
				// scale minimum size
				minClipWidth = (int)(Math.ceil(minClipWidth * scale) + 0.001);
				minClipHeight = (int)(Math.ceil(minClipHeight * scale) + 0.001);
				Geometry.getBoundingBox(this.m_TempClipRectCR, displayedClipRectVertices, 0, 4);
				break;
			default:
				break;
		}
		
		// adjust size
		int geometryFlags = this.convertPivotFlagsToGeometryFlags(pivotFlags);
		// With a fixed ratio the ratio is applied first, and the minimum-size step runs with the
		// extra 0x10000 flag. Without it, enlarging to the minimum size could break the ratio that
		// was just set.
		if(this.m_FixedClipRectWidthHeightRatio > 0) {
			Geometry.adjustRectByWidthHeightRatio(this.m_TempClipRectCR, this.m_TempClipRectCR, this.m_FixedClipRectWidthHeightRatio, geometryFlags);
			Geometry.adjustRectByMinSize(this.m_TempClipRectCR, this.m_TempClipRectCR, minClipWidth, minClipHeight, geometryFlags | 0x10000);
		}
		else {
			Geometry.adjustRectByMinSize(this.m_TempClipRectCR, this.m_TempClipRectCR, minClipWidth, minClipHeight, geometryFlags);
		}
		
		// reset points
		switch(clipMode) {
			case CLIP_BEFORE_TRANSFORMATION:
				Geometry.convertRectToPoints(this.m_TempClipRectCR, this.m_TempVerticesCR, 0);
				break;
			case CLIP_AFTER_TRAMSFORMATION:
				Geometry.convertRectToPoints(this.m_TempClipRectCR, this.m_TempVerticesCR, 0);
				transformedImageRect.mapToOriginalRectangle(this.m_TempVerticesCR, 0, this.m_TempVerticesCR, 0, 4);
				break;
			default:
				break;
		}
		
		// limit clip rect inside transformed image bounds (centroid is kept at index 8 and 9)
		transformedImageRect.getOriginalRect(this.m_TempImageRectCR);
		// The centroid is written into slots 8 and 9 of the same array, which is why it holds 10
		// floats. Those slots are overwritten below with the chosen pivot.
		Geometry.getCentroid(this.m_TempVerticesCR, 8, this.m_TempVerticesCR, 0, 4);
		float pivotX = Float.NaN;
		float pivotY = Float.NaN;
		// keepInsideFlags starts at 3 and is lowered to 2 whenever a side or corner is the pivot,
		// so the Geometry keep-inside step behaves differently for a centered pivot than for an
		// edge-anchored one.
		int keepInsideFlags = 3;
		if((pivotFlags & PIVOT_FLAG_CENTER) == PIVOT_FLAG_CENTER) {
			// center
			pivotX = this.m_TempVerticesCR[8];
			pivotY = this.m_TempVerticesCR[9];
		}
		else {
			if((pivotFlags & PIVOT_FLAG_CENTER_X) == PIVOT_FLAG_CENTER_X) {
				// center-X
				pivotX = this.m_TempVerticesCR[8];
				if((pivotFlags & PIVOT_FLAG_CENTER_Y) == PIVOT_FLAG_CENTER_Y) {
					pivotY = this.m_TempVerticesCR[9];
				}
				else if((pivotFlags & PIVOT_FLAG_TOP) == PIVOT_FLAG_TOP) {
					pivotY = this.m_TempVerticesCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_Y];
					keepInsideFlags = 2;
				}
				else if((pivotFlags & PIVOT_FLAG_BOTTOM) == PIVOT_FLAG_BOTTOM) {
					pivotY = this.m_TempVerticesCR[CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_Y];
					keepInsideFlags = 2;
				}
			}
			else if((pivotFlags & PIVOT_FLAG_LEFT) == PIVOT_FLAG_LEFT) {
				// left side
				keepInsideFlags = 2;
				if((pivotFlags & PIVOT_FLAG_CENTER_Y) == PIVOT_FLAG_CENTER_Y) {
					pivotX = this.m_TempVerticesCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_X];
					pivotY = this.m_TempVerticesCR[9];
				}
				else if((pivotFlags & PIVOT_FLAG_TOP) == PIVOT_FLAG_TOP) {
					pivotX = this.m_TempVerticesCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_X];
					pivotY = this.m_TempVerticesCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_Y];
				}
				else if((pivotFlags & PIVOT_FLAG_BOTTOM) == PIVOT_FLAG_BOTTOM) {
					pivotX = this.m_TempVerticesCR[CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_X];
					pivotY = this.m_TempVerticesCR[CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_Y];
				}
			}
			else if((pivotFlags & PIVOT_FLAG_RIGHT) == PIVOT_FLAG_RIGHT) {
				// right side
				keepInsideFlags = 2;
				if((pivotFlags & PIVOT_FLAG_CENTER_Y) == PIVOT_FLAG_CENTER_Y) {
					pivotX = this.m_TempVerticesCR[CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_X];
					pivotY = this.m_TempVerticesCR[9];
				}
				else if((pivotFlags & PIVOT_FLAG_TOP) == PIVOT_FLAG_TOP) {
					pivotX = this.m_TempVerticesCR[CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_X];
					pivotY = this.m_TempVerticesCR[CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_Y];
				}
				else if((pivotFlags & PIVOT_FLAG_BOTTOM) == PIVOT_FLAG_BOTTOM) {
					pivotX = this.m_TempVerticesCR[CLIP_RECT_VERTEX_INDEX_BOTTOM_RIGHT_X];
					pivotY = this.m_TempVerticesCR[CLIP_RECT_VERTEX_INDEX_BOTTOM_RIGHT_Y];
				}
			}
		}
		this.m_TempVerticesCR[8] = pivotX;
		this.m_TempVerticesCR[9] = pivotY;
		// The pivot is first pulled into the image rectangle, then all four vertices are pulled in
		// around that pivot. A pivot outside the image would otherwise move the rectangle the
		// wrong way.
		Geometry.adjustPointIntoRect(this.m_TempVerticesCR, 8, this.m_TempVerticesCR, 8, this.m_TempImageRectCR, Float.NaN, Float.NaN, 1);
		Geometry.adjustPointsIntoRect(this.m_TempVerticesCR, 0, this.m_TempVerticesCR, 0, 4, this.m_TempImageRectCR, this.m_TempVerticesCR[8], this.m_TempVerticesCR[9], keepInsideFlags);

		// map to correct rect and get bounding
		switch(clipMode) {
			case CLIP_BEFORE_TRANSFORMATION:
				Geometry.getBoundingBox(this.m_TempClipRectCR, this.m_TempVerticesCR, 0, 4);
				break;
			case CLIP_AFTER_TRAMSFORMATION:
				transformedImageRect.mapFromOriginalRectangle(this.m_TempVerticesCR, 0, this.m_TempVerticesCR, 0, 4);
				Geometry.getBoundingBox(this.m_TempClipRectCR, this.m_TempVerticesCR, 0, 4);
				this.mapClipRectToOriginalImageBounds(imageBounds, this.m_TempClipRectCR);
				break;
			default:
				break;
		}
		
		// round result clip rect
		this.m_TempClipRectCR.round(resultClipRect);
	}
	
	
	// Calculate clip rectangle vertices.
	protected void calculateDisplayedClipRectVertices(Rect imageBounds, TransformedRect transformedImageRect, Rect clipRect, ClipMode clipMode, int pivotFlags, float[] resultVertices) {
		int geometryFlags = this.convertPivotFlagsToGeometryFlags(pivotFlags);
		this.m_TempClipRectDCRV.set(clipRect);
		
		// ajdust size
		if(this.m_FixedClipRectWidthHeightRatio > 0) {
			Geometry.adjustRectByWidthHeightRatio(this.m_TempClipRectDCRV, this.m_TempClipRectDCRV, this.m_FixedClipRectWidthHeightRatio, geometryFlags);
			Geometry.adjustRectByMinSize(this.m_TempClipRectDCRV, this.m_TempClipRectDCRV, this.getMinClipWidth(), this.getMinClipHeight(), geometryFlags | 0x10000);
		}
		else {
			Geometry.adjustRectByMinSize(this.m_TempClipRectDCRV, this.m_TempClipRectDCRV, this.getMinClipWidth(), this.getMinClipHeight(), geometryFlags);
		}
		
		// map original clip rect to displayed image bounds
		transformedImageRect.getOriginalRect(this.m_TempImageRectDCRV);
		switch(clipMode) {
			case CLIP_BEFORE_TRANSFORMATION:
				Geometry.convertRectToPoints(this.m_TempClipRectDCRV, resultVertices, 0);
				break;
			case CLIP_AFTER_TRAMSFORMATION:
				this.mapClipRectToDisplayedImageBounds(imageBounds, this.m_TempClipRectDCRV);
				Geometry.convertRectToPoints(this.m_TempClipRectDCRV, resultVertices, 0);
				transformedImageRect.mapToOriginalRectangle(resultVertices, 0, resultVertices, 0, 4);
				break;
			default:
				break;
		}
		Geometry.getCentroid(this.m_TempVerticesDCRV, 0, resultVertices, 0, 4);
		
		// calculate pivot and adjust into image bounds
		float pivotX = Float.NaN;
		float pivotY = Float.NaN;
		int keepInsideFlags = 3;
		if((pivotFlags & PIVOT_FLAG_CENTER) == PIVOT_FLAG_CENTER) {
			// center
			pivotX = this.m_TempVerticesDCRV[0];
			pivotY = this.m_TempVerticesDCRV[1];
		}
		else {
			if((pivotFlags & PIVOT_FLAG_CENTER_X) == PIVOT_FLAG_CENTER_X) {
				// center-X
				pivotX = this.m_TempVerticesDCRV[0];
			}
			else if((pivotFlags & PIVOT_FLAG_LEFT) == PIVOT_FLAG_LEFT) {
				// left side
				pivotX = resultVertices[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_X];
				keepInsideFlags = 2;
			}
			else if((pivotFlags & PIVOT_FLAG_RIGHT) == PIVOT_FLAG_RIGHT) {
				// right side
				pivotX = resultVertices[CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_X];
				keepInsideFlags = 2;
			}
			if((pivotFlags & PIVOT_FLAG_CENTER_Y) == PIVOT_FLAG_CENTER_Y) {
				// center-Y
				pivotY = this.m_TempVerticesDCRV[1];
			}
			else if((pivotFlags & PIVOT_FLAG_TOP) == PIVOT_FLAG_TOP) {
				// top
				pivotY = resultVertices[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_Y];
				keepInsideFlags &= ~1;
			}
			else if((pivotFlags & PIVOT_FLAG_BOTTOM) == PIVOT_FLAG_BOTTOM) {
				// bottom
				pivotY = resultVertices[CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_Y];
				keepInsideFlags &= ~1;
			}
		}
		Geometry.adjustPointsIntoRect(resultVertices, 0, resultVertices, 0, 4, this.m_TempImageRectDCRV, pivotX, pivotY, keepInsideFlags);
		
		// map to transformed image bounds
		transformedImageRect.mapFromOriginalRectangle(resultVertices, 0, resultVertices, 0, 4);
	}
	
	
	// Calculate clip rectangle vertices.
	protected void calculateDisplayedClipRectVertices(Rect imageBounds, Rect clipRect, ClipMode clipMode, int pivotFlags, float[] resultVertices) {
		this.prepareTransformedImageRect(imageBounds, this.m_TransformedImageRect);
		this.calculateDisplayedClipRectVertices(imageBounds, this.m_TransformedImageRect, clipRect, clipMode, pivotFlags, resultVertices);
	}
	
	
	// Calculate fit to view bounds.
	@Override
	protected void calculateFitToViewBounds(int viewWidth, int viewHeight, int imageWidth, int imageHeight, Rect resultBounds) {
		// check whether has clip rectangle
		if(this.m_HasClipRect && (this.m_IsEditable || this.m_ShowClippedImageOnly))
			this.calculateCenteredDisplayedClipRectVertices(this.m_OriginalClipRect, this.m_ClipMode, this.m_TempVertices, resultBounds);
		else
			super.calculateFitToViewBounds(viewWidth, viewHeight, imageWidth, imageHeight, resultBounds);
	}
	
	
	// Calculate moving image position and size.
	@Override
	protected void calculateMovingUserImageBounds(int viewWidth, int viewHeight, Rect currentBounds, boolean isInOverScrolling, Rect movingOffset, Rect resultBounds) {
		// move
		super.calculateMovingUserImageBounds(viewWidth, viewHeight, currentBounds, false, movingOffset, resultBounds);
		
		// make sure that clip rectangle is still inside image bounds
		if(isInOverScrolling) {
			// calulate clip rectangle
			Geometry.getBoundingBox(this.m_TempClipRect, this.m_DisplayedClipRectVertices, 0, 4);
			// The width test uses < while the height test uses <=. Within 1 pixel the axis counts
			// as filled, and over-scrolling on that axis is cancelled by resetting the offset.
			if(movingOffset.width() < this.m_TempClipRect.width() || Math.abs(movingOffset.width() - this.m_TempClipRect.width()) <= MIN_MOVING_DISPLAYED_CLIP_RECT_VERTEX_DISTANCE)
				movingOffset.offsetTo(resultBounds.left, movingOffset.top);
			if(movingOffset.height() <= this.m_TempClipRect.height() || Math.abs(movingOffset.height() - this.m_TempClipRect.height()) <= MIN_MOVING_DISPLAYED_CLIP_RECT_VERTEX_DISTANCE)
				movingOffset.offsetTo(movingOffset.left, resultBounds.top);
		}
	}
	
	
	// Cancel scheduled centering display cilp rect.
	private void cancelCenteringDisplayedClipRect() {
		if(!this.m_IsCenteringDisplayedClipRectScheduled)
			return;

		this.m_IsCenteringDisplayedClipRectScheduled = false;
		
		Handler handler = this.getHandler();
		if(handler != null)
			handler.removeCallbacks(this.m_CenterDisplayedClipRectAction);
	}
	
	
	// Complete moving displayed clip rectangle by user.
	private void completeMovingDisplayedClipRect() {
		// check state
		if(!this.m_IsDisplayedClipRectMovingByUser)
			return;
		
		// complete moving
		this.m_IsDisplayedClipRectMovingByUser = false;
		this.onUserDisplayedClipRectMovingCompleted();
		
		// check whether need to update clip rect or not
		if(this.isCenteringDisplayedClipRectNeeded()) {
			if(!this.scheduleCenteringDisplayedClipRect())
				this.moveDisplayedClipRectToCenter(true);
		}
	}
	
	
	// Fit image to view.
	@Override
	public boolean fitImageToView(boolean animated) {
		if(this.m_IsEditable && !this.m_ShowClippedImageOnly)
			return false;
		return super.fitImageToView(animated);
	}
	
	
	/**
	 * Get clip rectangle.
	 * @return Clip rectangle. If no clip rectangle is set, an empty rectangle will be returned instead.
	 */
	public Rect getClipRect() {
		final Rect clipRect = new Rect();
		this.getClipRect(clipRect);
		return clipRect;
	}
	
	
	/**
	 * Get clip rectangle.
	 * @param outRect The rectangle to receive clip rectangle.
	 */
	public void getClipRect(Rect outRect) {
		outRect.set(this.m_OriginalClipRect);
	}
	

	/**
	 * Get displayed clip rectangle's vertices.
	 * <ul>
	 * 	<li>0: Vertex #1 X</li>
	 * 	<li>1: Vertex #1 Y</li>
	 * 	<li>2: Vertex #2 X</li>
	 * 	<li>3: Vertex #2 Y</li>
	 * 	<li>4: Vertex #3 X</li>
	 * 	<li>5: Vertex #3 Y</li>
	 * 	<li>6: Vertex #4 X</li>
	 * 	<li>7: Vertex #4 Y</li>
	 * </ul>
	 * @param outVertices 8 floats to receive vertices.
	 */
	public void getDisplayedClipRectVertices(float[] outVertices) {
		this.getDisplayedClipRectVertices(outVertices, 0);
	}
	
	
	/**
	 * Get displayed clip rectangle's vertices.
	 * <ul>
	 * 	<li>0: Vertex #1 X</li>
	 * 	<li>1: Vertex #1 Y</li>
	 * 	<li>2: Vertex #2 X</li>
	 * 	<li>3: Vertex #2 Y</li>
	 * 	<li>4: Vertex #3 X</li>
	 * 	<li>5: Vertex #3 Y</li>
	 * 	<li>6: Vertex #4 X</li>
	 * 	<li>7: Vertex #4 Y</li>
	 * </ul>
	 * @param outVertices Float array to receive vertices.
	 * @param offset Start offset in float array to receive vertices.
	 */
	public void getDisplayedClipRectVertices(float[] outVertices, int offset) {
		System.arraycopy(this.m_DisplayedClipRectVertices, 0, outVertices, offset, 8);
	}


	/**
	 * Get fixed clip rectangle width and height ratio.
	 * @return Fixed clip rectangle width and height ratio. 0 means no fixed ratio.
	 */
	public float getFixedClipRectWidthHeightRatio() {
		return this.m_FixedClipRectWidthHeightRatio;
	}
	
	
	/**
	 * Get minimum clip height.
	 * @return Minimum clip height.
	 */
	public int getMinClipHeight() {
		// An empty minimum rectangle reports 1 so that divisions and size checks never see 0.
		return (this.m_MinClipRect.isEmpty() ? 1 : this.m_MinClipRect.height());
	}
	
	
	/**
	 * Get minum clip width.
	 * @return Minimum clip width.
	 */
	public int getMinClipWidth() {
		return (this.m_MinClipRect.isEmpty() ? 1 : this.m_MinClipRect.width());
	}
	
	
	/**
	 * Check whether has clip rectangle or not.
	 * @return True if clip rectangle is available, false otherwise.
	 */
	public boolean hasClipRect() {
		return this.m_HasClipRect;
	}
	
	
	// Check whether need to adjust clip rectangle position when original clip rectangle changed or not.
	protected boolean isCenteringDisplayedClipRectNeeded() {
		return (this.m_KeepDisplayedClipRectAtCenter 
				&& this.m_IsEditable 
				&& this.m_SuspendCenteringClipRectHandles.isEmpty());
	}
	
	
	/**
	 * Check whether clip rectangle is editing by user or not.
	 * @return True if user is moving image or moving/scaling clip rectangle, false otherwise.
	 */
	public boolean isClipRectEditingByUser() {
		return (this.m_IsEditable && (this.isImageMovingByUser() || this.m_IsDisplayedClipRectMovingByUser));
	}
	
	
	/**
	 * Check whether image and clip rectangle is editable or not.
	 * @return True if editable, false otherwise.
	 */
	public boolean isEditable() {
		return this.m_IsEditable;
	}
	
	
	// Map clip rectangle to displayed image bounds.
	private void mapClipRectToDisplayedImageBounds(Rect imageBounds, RectF clipRect) {
		// calculate scale factor
		float scaleX = imageBounds.width() / this.m_OriginalTransformedImageRect.getWidth();
		float scaleY = imageBounds.height() / this.m_OriginalTransformedImageRect.getHeight();
		float pivotX = this.m_OriginalTransformedImageRect.getLeft();
		float pivotY = this.m_OriginalTransformedImageRect.getTop();
		
		// map to image bounds
		Geometry.scaleRect(clipRect, clipRect, scaleX, scaleY, pivotX, pivotY);
		clipRect.offset(imageBounds.left - pivotX, imageBounds.top - pivotY);
	}
	
	
	// Map clip rect to original image bounds.
	protected void mapClipRectToOriginalImageBounds(Rect imageBounds, RectF clipRect) {
		// calculate scale factor
		float scaleX = this.m_OriginalTransformedImageRect.getWidth() / imageBounds.width();
		float scaleY = this.m_OriginalTransformedImageRect.getHeight() / imageBounds.height();
		float pivotX = this.m_OriginalTransformedImageRect.getLeft();
		float pivotY = this.m_OriginalTransformedImageRect.getTop();
		
		// map to image bounds
		Geometry.scaleRect(clipRect, clipRect, scaleX, scaleY, imageBounds.left, imageBounds.top);
		clipRect.offset(pivotX - imageBounds.left, pivotY - imageBounds.top);
	}

	
	// Move displayed clip rectangle by user.
	private void moveDisplayedClipRect(MotionEvent event) {
		// check state
		if(!this.m_IsDisplayedClipRectMovingByUser)
			return;
		
		// calculate new position and size
		float x = event.getX();
		float y = event.getY();
		int flags;
		
		this.getTargetImageBounds(this.m_TempImageBounds);
		this.prepareTransformedImageRect(this.m_TempImageBounds, this.m_TransformedImageRect);
		
		// move by user
		flags = this.moveDisplayedClipRectByUser(this.m_TempImageBounds, this.m_TransformedImageRect, this.m_ClipMode, this.m_DisplayedClipRectVertices, this.m_MovingDisplayedClipRectVertexIndex, x, y);
		// A zero result means the vertex index was not one of the four corners, so nothing is
		// recalculated. Otherwise each axis without its own pivot bit gets both bits of that axis,
		// which the pivot code treats as centered on that axis.
		if((flags & PIVOT_FLAG_CENTER) == 0)
			return;
		if((flags & PIVOT_FLAG_CENTER_X) == 0)
			flags |= PIVOT_FLAG_CENTER_X;
		if((flags & PIVOT_FLAG_CENTER_Y) == 0)
			flags |= PIVOT_FLAG_CENTER_Y;
		
		// adjust clip rect size
		Geometry.getBoundingBox(this.m_TempClipRect, this.m_DisplayedClipRectVertices, 0, 4);

		// The raw dragged vertices are turned into a clip rectangle that obeys the minimum size,
		// fixed ratio and image bounds, and the displayed vertices are then rebuilt from that
		// result. The dragged rectangle therefore snaps back whenever it breaks a rule.
		this.calculateClipRect(this.m_TempImageBounds, this.m_TransformedImageRect, this.m_ClipMode, this.getMinClipWidth(), this.getMinClipHeight(), this.m_DisplayedClipRectVertices, flags, this.m_OriginalClipRect);
		this.calculateDisplayedClipRectVertices(this.m_TempImageBounds, this.m_TransformedImageRect, this.m_OriginalClipRect, this.m_ClipMode, flags, this.m_DisplayedClipRectVertices);

		// After a manual drag the rectangle is no longer considered centered, so later
		// transformation changes do not re-center it unless centering is still required.
		this.m_IsDisplayedClipRectCentered = false;
		
		// update
		this.invalidate();
		
		// report
		this.reportClipRect(false, null, true);
	}
	
	
	// Move displayed clip rectangle by user.
	protected int moveDisplayedClipRectByUser(Rect imageBounds, TransformedRect transformedImageRect, ClipMode clipMode, float[] displayedClipRectVertices, int movingVertexIndex, float x, float y) {
		int flags;
		
		System.arraycopy(displayedClipRectVertices, 0, this.m_TempVerticesMDCR, 0, 8);
		switch(movingVertexIndex) {
			case CLIP_RECT_VERTEX_INDEX_TOP_LEFT: {
				flags = PIVOT_FLAG_RIGHT | PIVOT_FLAG_BOTTOM;
				if(this.m_IsIgnoreXPos)
					x = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_X];
				if(this.m_IsIgnoreYPos)
					y = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_Y];
				break;
			}
			case CLIP_RECT_VERTEX_INDEX_TOP_RIGHT: {
				flags = PIVOT_FLAG_LEFT | PIVOT_FLAG_BOTTOM;
				if(this.m_IsIgnoreXPos)
					x = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_X];
				if(this.m_IsIgnoreYPos)
					y = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_Y];
				break;
			}
			case CLIP_RECT_VERTEX_INDEX_BOTTOM_RIGHT: {
				flags = PIVOT_FLAG_TOP | PIVOT_FLAG_LEFT;
				if(this.m_IsIgnoreXPos)
					x = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_BOTTOM_RIGHT_X];
				if(this.m_IsIgnoreYPos)
					y = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_BOTTOM_RIGHT_Y];
				break;
			}
			case CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT: {
				flags = PIVOT_FLAG_TOP | PIVOT_FLAG_RIGHT;
				if(this.m_IsIgnoreXPos)
					x = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_X];
				if(this.m_IsIgnoreYPos)
					y = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_Y];
				break;
			}
			default:
				flags = 0;
				break;
		}
		
		// check position
		switch(clipMode) {
			case CLIP_BEFORE_TRANSFORMATION: {
				// The touch point is stored as a fifth vertex at slots 8 and 9 so it is mapped to
				// original image coordinates in the same call as the four corners; the temp arrays
				// hold 10 floats for this reason.
				this.m_TempVerticesMDCR[8] = x;
				this.m_TempVerticesMDCR[9] = y;
				transformedImageRect.mapToOriginalRectangle(this.m_TempVerticesMDCR, 0, this.m_TempVerticesMDCR, 0, 5);
				x = this.m_TempVerticesMDCR[8];
				y = this.m_TempVerticesMDCR[9];
				break;
			}
			default:
				break;
		}
		switch(movingVertexIndex) {
			case CLIP_RECT_VERTEX_INDEX_TOP_LEFT: {
				// keep left of right edge and above bottom edge
				if(x + 1 > this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_X])
					x = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_X] - 1;
				if(y + 1 > this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_Y])
					y = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_Y] - 1;
				break;
			}
			case CLIP_RECT_VERTEX_INDEX_TOP_RIGHT: {
				// keep right of left edge and above bottom edge
				if(x - 1 < this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_X])
					x = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_X] + 1;
				if(y + 1 > this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_Y])
					y = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_Y] - 1;
				break;
			}
			case CLIP_RECT_VERTEX_INDEX_BOTTOM_RIGHT: {
				// keep right of left edge and below top edge
				if(x - 1 < this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_X])
					x = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_X] + 1;
				if(y - 1 < this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_Y])
					y = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_Y] + 1;
				break;
			}
			case CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT: {
				// keep left of right edge and below top edge
				if(x + 1 > this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_X])
					x = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_X] - 1;
				if(y - 1 < this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_Y])
					y = this.m_TempVerticesMDCR[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_Y] + 1;
				break;
			}
		}
		// In clip-before-transformation mode x and y are now in original image coordinates, so
		// they are clamped to the original image; the lower bound is 0 because the original
		// rectangle is set with its origin at 0,0.
		if(clipMode == ClipMode.CLIP_BEFORE_TRANSFORMATION) {
			transformedImageRect.getOriginalRect(this.m_TempImageRectMDCR);
			if(x < 0)
				x = 0;
			else if(x > this.m_TempImageRectMDCR.right)
				x = this.m_TempImageRectMDCR.right;
			if(y < 0)
				y = 0;
			else if(y > this.m_TempImageRectMDCR.bottom)
				y = this.m_TempImageRectMDCR.bottom;
		}
		
		// set clip rect
		int oppositeCornerIndex = (movingVertexIndex + 2) % 4;
		this.m_TempClipRectMDCR.left = this.m_TempVerticesMDCR[(oppositeCornerIndex << 1)];
		this.m_TempClipRectMDCR.top = this.m_TempVerticesMDCR[(oppositeCornerIndex << 1) + 1];
		this.m_TempClipRectMDCR.right = x;
		this.m_TempClipRectMDCR.bottom = y;
		// sort() keeps left <= right and top <= bottom whichever corner was dragged, so the
		// vertices rebuilt from this rectangle always start at the top-left.
		this.m_TempClipRectMDCR.sort();

		// update displayed vertices
		switch(clipMode) {
			case CLIP_BEFORE_TRANSFORMATION:
				Geometry.convertRectToPoints(this.m_TempClipRectMDCR, displayedClipRectVertices, 0);
				transformedImageRect.mapFromOriginalRectangle(displayedClipRectVertices, 0, displayedClipRectVertices, 0, 4);
				break;
			case CLIP_AFTER_TRAMSFORMATION:
				Geometry.convertRectToPoints(this.m_TempClipRectMDCR, displayedClipRectVertices, 0);
				break;
			default:
				break;
		}
		
		return flags;
	}
	
	
	/**
	 * Move displayed clip rectangle to center.
	 * @return True if clip rectangle can be moved to center of view, false otherwise.
	 */
	public boolean moveDisplayedClipRectToCenter() {
		return this.moveDisplayedClipRectToCenter(true);
	}
	
	
	/**
	 * Move displayed clip rectangle to center.
	 * @param animated True if move image to center with animation, false otherwise.
	 * @return True if clip rectangle can be moved to center of view, false otherwise.
	 */
	public boolean moveDisplayedClipRectToCenter(boolean animated) {
		// check state
		if(!this.m_HasClipRect || this.isImageMovingByUser())
			return false;
		// The centered flag is set before the early return for a zero content area, so a later
		// size change can still re-center.
		this.m_IsDisplayedClipRectCentered = true;
		this.cancelImageAutoScrolling();
		this.cancelImageBoundsAnimation();
		this.cancelCenteringDisplayedClipRect();
		
		// calculate centered clip rect vertices
		if(!this.calculateCenteredDisplayedClipRectVertices(this.m_OriginalClipRect, this.m_ClipMode, this.m_DisplayedClipRectVertices, this.m_TempImageBounds))
			return true;
		
		// move image
		this.moveImage(this.m_TempImageBounds, animated);
		this.invalidate();
		// Animated moves report the clip later, from the animation-start callback, so only an
		// instant move reports here.
		if(!animated)
			this.reportClipRect(true, this.m_TempImageBounds, false);
		return true;
	}
	

	// Called when clip rectangle updated.
	protected void onClipRectUpdated(int left, int top, int right, int bottom, boolean fromUser) {
		// Callbacks are walked in reverse, so one that removes itself during the call does not
		// make the loop skip another.
		for(int i = this.m_ClipCallbacks.size() - 1 ; i >= 0 ; --i)
			this.m_ClipCallbacks.get(i).onClipRectUpdated(this, left, top, right, bottom, fromUser);
	}
	
	
	// Called when user did double tap on view.
	@Override
	protected boolean onDoubleTap(MotionEvent event) {
		if(this.m_HasClipRect && this.m_IsEditable)
			return true;
		return super.onDoubleTap(event);
	}
	
	
	// Called to draw content.
	@Override
	protected void onDraw(Canvas canvas) {
		// prepare
		this.getImageBounds(this.m_TempImageBounds);
		
		// update clip rect vertices
		if(this.m_HasClipRect) {
			// In the read-only view the vertices are rebuilt from the stored clip rectangle each
			// frame, since no user drag keeps them current.
			if(!this.m_IsEditable)
				this.calculateDisplayedClipRectVertices(this.m_TempImageBounds, this.m_OriginalClipRect, this.m_ClipMode, PIVOT_FLAG_CENTER, this.m_DisplayedClipRectVertices);
			
			// create clip rect path
			this.m_DisplayedClipRectPath.reset();
			this.m_DisplayedClipRectPath.moveTo(this.m_DisplayedClipRectVertices[0], this.m_DisplayedClipRectVertices[1]);
			this.m_DisplayedClipRectPath.lineTo(this.m_DisplayedClipRectVertices[2], this.m_DisplayedClipRectVertices[3]);
			this.m_DisplayedClipRectPath.lineTo(this.m_DisplayedClipRectVertices[4], this.m_DisplayedClipRectVertices[5]);
			this.m_DisplayedClipRectPath.lineTo(this.m_DisplayedClipRectVertices[6], this.m_DisplayedClipRectVertices[7]);
			this.m_DisplayedClipRectPath.close();
		}
		
		// draw image to current canvas
		int saveCount = canvas.save();
		try {
			// set clip path
			if(this.m_ShowClippedImageOnly && this.m_HasClipRect)
				canvas.clipPath(this.m_DisplayedClipRectPath);
			
			// draw image
			this.prepareTransformedImageRect(this.m_TempImageBounds, this.m_TransformedImageRect);
			super.onDraw(canvas);
			
		} finally {
			canvas.restoreToCount(saveCount);
		}
		
		// draw clip rect & mask
		if(!this.m_HasClipRect || !this.m_IsEditorVisible)
			return;
		if(!this.m_ShowClippedImageOnly)
			this.onDrawImageMask(canvas, this.m_TransformedImageRect, this.m_DisplayedClipRectVertices, this.m_DisplayedClipRectPath);
		this.onDrawClipRect(canvas, this.m_TransformedImageRect, this.m_DisplayedClipRectVertices, this.m_DisplayedClipRectPath);
	}
	
	
	// Called to draw clip rectangle.
	protected void onDrawClipRect(Canvas canvas, TransformedRect transformedImageRect, float[] displayedClipRectVertices, Path displayedClipRectPath) {
		// check mode
		if(!this.m_IsEditable)
			return;
		
		// prepare paint
		if(this.m_DefaultClipRectBorderPaint == null) {
			this.m_DefaultClipRectBorderPaint = new Paint();
			this.m_DefaultClipRectBorderPaint.setStyle(Paint.Style.STROKE);
			this.m_DefaultClipRectBorderPaint.setAntiAlias(true);
			this.m_DefaultClipRectBorderPaint.setColor(0xFFFFFFFF);
			this.m_DefaultClipRectBorderPaint.setStrokeWidth(5);
			this.m_DefaultClipRectBorderPaint.setStrokeJoin(Paint.Join.ROUND);
		}
		
		// draw clip rect border
		canvas.drawPath(displayedClipRectPath, this.m_DefaultClipRectBorderPaint);
	}
	
	
	// Called to draw mask on outside area of clip rectangle.
	protected void onDrawImageMask(Canvas canvas, TransformedRect transformedImageRect, float[] displayedClipRectVertices, Path displayedClipRectPath) {
		// prepare paints
		if(this.m_DefaultImageMaskLayerPaint == null) {
			this.m_DefaultImageMaskLayerPaint = new Paint();
			this.m_DefaultImageMaskLayerPaint.setAlpha(DEFAULT_IMAGE_MASK_ALPHA);
		}
		// The mask is drawn on an offscreen layer at alpha 0x7F. The opaque black image outline is
		// painted, then the clip polygon is cleared with CLEAR, so after compositing only the area
		// outside the clip is dimmed by half.
		Rect clipBounds = canvas.getClipBounds();
		if(clipBounds != null)
			this.m_TempDrawingClipBounds.set(clipBounds);
		else
			this.m_TempDrawingClipBounds.set(0, 0, this.getWidth(), this.getHeight());
		canvas.saveLayer(this.m_TempDrawingClipBounds, this.m_DefaultImageMaskLayerPaint);
		if(this.m_DefaultImageMaskPaint == null) {
			this.m_DefaultImageMaskPaint = new Paint();
			this.m_DefaultImageMaskPaint.setAntiAlias(true);
			this.m_DefaultImageMaskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			this.m_DefaultImageMaskPaint.setStrokeWidth(2);
			this.m_DefaultImageMaskPaint.setColor(DEFAULT_IMAGE_MASK_COLOR);
		}
		if(this.m_DefaultClearPaint == null) {
			this.m_DefaultClearPaint = new Paint();
			this.m_DefaultClearPaint.setStyle(Paint.Style.FILL);
			this.m_DefaultClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		
		// prepare image mask path
		Path imageMaskPath;
		if(this.m_DefaultImageMaskPath == null) {
			this.m_DefaultImageMaskPath = new Path();
			// EVEN_ODD is set once, when the path is first created. reset() keeps the fill type,
			// so later frames keep it too.
			this.m_DefaultImageMaskPath.setFillType(Path.FillType.EVEN_ODD);
			imageMaskPath = this.m_DefaultImageMaskPath;
		}
		else {
			imageMaskPath = this.m_DefaultImageMaskPath;
			imageMaskPath.reset();
		}
		transformedImageRect.getVertices(this.m_TempVertices, 0);
		imageMaskPath.moveTo(this.m_TempVertices[0], this.m_TempVertices[1]);
		imageMaskPath.lineTo(this.m_TempVertices[2], this.m_TempVertices[3]);
		imageMaskPath.lineTo(this.m_TempVertices[4], this.m_TempVertices[5]);
		imageMaskPath.lineTo(this.m_TempVertices[6], this.m_TempVertices[7]);
		this.m_DefaultImageMaskPath.close();
		if(clipBounds != null) {
			if(this.m_TempPath == null)
				this.m_TempPath = new Path();
			else
				this.m_TempPath.reset();
			this.m_TempPath.addRect(new RectF(clipBounds), Path.Direction.CW);
			// The image outline is cut to the canvas clip bounds so the layer is not filled beyond
			// the visible area.
			this.m_DefaultImageMaskPath.op(this.m_TempPath, Path.Op.INTERSECT);
		}
		
		// draw transformed image mask
		canvas.drawPath(imageMaskPath, this.m_DefaultImageMaskPaint);
		
		// clear displayed image bounds
		imageMaskPath.reset();
		imageMaskPath.moveTo(displayedClipRectVertices[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_X], displayedClipRectVertices[CLIP_RECT_VERTEX_INDEX_TOP_LEFT_Y]);
		imageMaskPath.lineTo(displayedClipRectVertices[CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_X], displayedClipRectVertices[CLIP_RECT_VERTEX_INDEX_TOP_RIGHT_Y]);
		imageMaskPath.lineTo(displayedClipRectVertices[CLIP_RECT_VERTEX_INDEX_BOTTOM_RIGHT_X], displayedClipRectVertices[CLIP_RECT_VERTEX_INDEX_BOTTOM_RIGHT_Y]);
		imageMaskPath.lineTo(displayedClipRectVertices[CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_X], displayedClipRectVertices[CLIP_RECT_VERTEX_INDEX_BOTTOM_LEFT_Y]);
		imageMaskPath.close();
		canvas.drawPath(imageMaskPath, this.m_DefaultClearPaint);
		
		// restore
		canvas.restore();
	}
	
	
	// Called when user is trying to fling view.
	@Override
	protected boolean onGestureFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, boolean cancelIfOverScrolling) {
		// check need to do over-flinging or not
		if(cancelIfOverScrolling) {
			// calulate clip rectangle
			Geometry.getBoundingBox(this.m_TempClipRect, this.m_DisplayedClipRectVertices, 0, 4);
			this.getImageBounds(m_TempImageBounds);
			// Fling speed is zeroed on any axis where the image is no wider or taller than the
			// clip, within 1 pixel, so the image cannot be flung off the clip area.
			if(this.m_TempImageBounds.width() < this.m_TempClipRect.width() || Math.abs(this.m_TempImageBounds.width() - this.m_TempClipRect.width()) <= MIN_MOVING_DISPLAYED_CLIP_RECT_VERTEX_DISTANCE)
				velocityX = 0;
			if(this.m_TempImageBounds.height() <= this.m_TempClipRect.height() || Math.abs(this.m_TempImageBounds.height() - this.m_TempClipRect.height()) <= MIN_MOVING_DISPLAYED_CLIP_RECT_VERTEX_DISTANCE)
				velocityY = 0;
		}
				
		// fling
		return super.onGestureFling(e1, e2, velocityX, velocityY, false);
	}
	
	
	// Called when image auto-scrolling completed.
	@Override
	protected void onImageAutoScrollingCompleted() {
		super.onImageAutoScrollingCompleted();
		if(this.m_IsEditable) {
			this.getAdjustedUserImageBounds(this.m_TempImageBounds);
			this.reportClipRect(true, this.m_TempImageBounds, false);
			if(this.isCenteringDisplayedClipRectNeeded() && !this.isImageMovingByUser())
				this.scheduleCenteringDisplayedClipRect();
		}
	}
	
	
	// Called when image auto-scrolling starts.
	@Override
	protected void onImageAutoScrollingStarted() {
		this.cancelCenteringDisplayedClipRect();
		super.onImageAutoScrollingStarted();
	}

	
	// Called when image bounds animation started.
	@Override
	protected void onImageBoundsAnimationStarted(int left, int top, int right, int bottom) {
		// stop displayed clip rectangle moving
		this.completeMovingDisplayedClipRect();
		
		// call super
		super.onImageBoundsAnimationStarted(left, top, right, bottom);
		
		// report
		if(this.m_IsEditable) {
			this.m_TempImageBounds.set(left, top, right, bottom);
			this.reportClipRect(true, this.m_TempImageBounds, false);
		}
	}
	
	
	// Called when image bounds changed.
	@Override
	protected void onImageBoundsChanged(int left, int top, int right, int bottom) {
		// update clip rectangle if needed
		if(!this.m_IsEditable && this.m_HasClipRect) {
			this.m_TempImageBounds.set(left, top, right, bottom);
			this.calculateDisplayedClipRectVertices(this.m_TempImageBounds, this.m_OriginalClipRect, this.m_ClipMode, PIVOT_FLAG_CENTER, this.m_DisplayedClipRectVertices);
		}
		
		// call super
		super.onImageBoundsChanged(left, top, right, bottom);
	}
	
	
	// Called when make transformation to image.
	@Override
	protected void onImageTransformationChanged(Matrix transformation, boolean animated) {
		// stop displayed clip rectangle moving
		this.completeMovingDisplayedClipRect();
		
		// update image transformation
		this.m_OriginalTransformedImageRect.setTransformation(transformation);
		
		// call super
		super.onImageTransformationChanged(transformation, animated);
		
		// report clip rectangle
		if(this.m_IsEditable && this.m_ClipMode == ClipMode.CLIP_AFTER_TRAMSFORMATION) {
			this.getAdjustedUserImageBounds(this.m_TempImageBounds);
			this.reportClipRect(true, this.m_TempImageBounds, false);
		}
		
		// move displayed clip rectangle to center
		if(this.m_IsDisplayedClipRectCentered)
			this.moveDisplayedClipRectToCenter(animated);
		else if(this.isCenteringDisplayedClipRectNeeded()) {
			// A pending delayed centering is left to run rather than being duplicated here.
			if(!this.m_IsCenteringDisplayedClipRectScheduled)
				this.moveDisplayedClipRectToCenter(animated);
		}
	}
	
	
	// Called when original intrinsic image width or height changed.
	@Override
	protected void onOriginalIntrinsicImageSizeChanged(int originalIntrinsicImageWidth, int originalIntrinsicImageHeight) {
		// stop displayed clip rectangle moving
		this.completeMovingDisplayedClipRect();
		
		// set original transformed image rectangle
		this.m_OriginalTransformedImageRect.setOriginalRect(0, 0, originalIntrinsicImageWidth, originalIntrinsicImageHeight);
		
		// call super
		super.onOriginalIntrinsicImageSizeChanged(originalIntrinsicImageWidth, originalIntrinsicImageHeight);
	}
	
	
	// Called after size changed.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// A size change re-centers without animation whenever centering is required or the clip
		// was centered.
		if(this.isCenteringDisplayedClipRectNeeded() || this.m_IsDisplayedClipRectCentered)
			this.moveDisplayedClipRectToCenter(false);
	}
	
	
	/**
	 * Handle touch event.
	 * @param ev Motion event.
	 * @return True to handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// ACTION_DOWN cancels any pending centering, then tries to grab a clip vertex or edge
		// before the image gesture gets the event.
		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.cancelCenteringDisplayedClipRect();
				if(this.startMovingDisplayedClipRect(ev))
					return true;
				return super.onTouchEvent(ev);
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if(this.m_IsDisplayedClipRectMovingByUser) {
					this.completeMovingDisplayedClipRect();
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(this.m_IsDisplayedClipRectMovingByUser) {
					this.moveDisplayedClipRect(ev);
					return true;
				}
				break;
		}
		// While a drag is running, every other action is consumed so the base viewer does not also
		// move the image.
		if(this.m_IsDisplayedClipRectMovingByUser)
			return true;
		return super.onTouchEvent(ev);
	}
	
	
	// Called when user moving completed.
	@Override
	protected void onUserImageMovingCompleted() {
		super.onUserImageMovingCompleted();
		
		// report
		if(this.m_IsEditable) {
			this.getAdjustedUserImageBounds(this.m_TempImageBounds);
			this.reportClipRect(true, this.m_TempImageBounds, true);
		}
		
		// if image is not auto-scrolling, update clip rectangle if needed
		if(this.isCenteringDisplayedClipRectNeeded() && !this.isImageAutoScrolling()) {
			if(!this.scheduleCenteringDisplayedClipRect())
				this.moveDisplayedClipRectToCenter(true);
		}
	}


	// Called when user move event started.
	@Override
	protected void onUserImageMovingStarted() {
		// complete displayed clip rectangle moving
		this.completeMovingDisplayedClipRect();
		
		// report
		if(this.m_IsEditable) {
			this.getAdjustedUserImageBounds(this.m_TempImageBounds);
			this.reportClipRect(true, this.m_TempImageBounds, true);
		}
		
		// call super
		super.onUserImageMovingStarted();
	}


	// Called when user displayed clip rectangle moving completed.
	protected void onUserDisplayedClipRectMovingCompleted() {
		// do nothing here
	}
	
	
	// Called when user displayed clip rectangle moving started.
	protected void onUserDisplayedClipRectMovingStarted(int movingVertexIndex, boolean isIgnoreXPos, boolean isIgnoreYPos) {
		// do nothing here
	}
	
	
	// Prepare transformed image rectangle.
	private void prepareTransformedImageRect(Rect imageBounds, TransformedRect transformedImageRect) {
		// map original to displayed image bounds
		this.getImageTransformation(transformedImageRect);
		// The original rectangle is always the full original intrinsic image from 0,0, which the
		// clamping to 0 and to right/bottom in moveDisplayedClipRectByUser relies on.
		transformedImageRect.setOriginalRect(0, 0, this.getOriginalIntrinsicImageWidth(), this.getOriginalIntrinsicImageHeight());
		transformedImageRect.postTranslate(imageBounds.left - transformedImageRect.getLeft(), imageBounds.top - transformedImageRect.getTop());
		// Scaling happens after the translate and uses the top-left of the bounds as pivot, so the
		// left and top just aligned stay put while width and height grow or shrink to match
		// imageBounds exactly.
		transformedImageRect.postScale(imageBounds.width() / transformedImageRect.getWidth(), imageBounds.height() / transformedImageRect.getHeight(), imageBounds.left, imageBounds.top);
	}
	
	
	// Print displayed clip rectangle vertices to log.
	@SuppressWarnings("unused")
	private void printDisplayedClipRectVertices(CharSequence title) {
		this.printDisplayedClipRectVertices(title, this.m_DisplayedClipRectVertices, 0);
	}
	
	
	// Print displayed clip rectangle vertices log to log.
	private void printDisplayedClipRectVertices(CharSequence title, float[] vertices, int offset) {
		this.printVerticesLog(title, vertices, offset, 4);
	}
	
	
	// Print vertices to log.
	protected void printVerticesLog(CharSequence title, float[] vertices, int offset, int vertexCount) {
		// build log
		StringBuilder log = new StringBuilder(title);
		log.append(" ");
		for(int i = 0 ; i < vertexCount ; ++i) {
			float x = vertices[offset++];
			float y = vertices[offset++];
			if(i > 0)
				log.append(", ");
			log.append(String.format(Locale.US, "(%.3f, %.3f)", x, y));
		}
		
		// print log
		Log.d(TAG, log.toString());
	}
	
	
	/**
	 * Remove clip callback.
	 * @param callback Clip callback.
	 */
	public void removeClipCallback(ClipCallback callback) {
		this.m_ClipCallbacks.remove(callback);
	}
	
	
	// Report clip rectangle.
	private void reportClipRect(boolean calculateClipRect, Rect imageBounds, boolean fromUser) {
		// calculate clip rect
		if(calculateClipRect) {
			this.prepareTransformedImageRect(imageBounds, this.m_TransformedImageRect);
			this.calculateClipRect(imageBounds, this.m_TransformedImageRect, this.m_ClipMode, this.getMinClipWidth(), this.getMinClipHeight(), this.m_DisplayedClipRectVertices, PIVOT_FLAG_CENTER, this.m_OriginalClipRect);
		}
		
		// report
		this.onClipRectUpdated(this.m_OriginalClipRect.left, this.m_OriginalClipRect.top, this.m_OriginalClipRect.right, this.m_OriginalClipRect.bottom, fromUser);
	}
	
	
	// Resume centering displayed clip rectangle.
	private void resumeCenteringDisplayedClipRect(Handle handle) {
		// check state
		if(!this.m_SuspendCenteringClipRectHandles.remove(handle))
			return;
		
		// do centering
		if(this.isCenteringDisplayedClipRectNeeded())
			this.moveDisplayedClipRectToCenter(true);
	}
	
	
	// Schedule centering displayed clip rectangle.
	private boolean scheduleCenteringDisplayedClipRect() {
		// check state
		if(this.m_IsCenteringDisplayedClipRectScheduled)
			return true;
		
		// post callback
		Handler handler = this.getHandler();
		// postDelayed can fail, for example when the view is detached. The scheduled flag is set
		// only on success, so callers fall back to immediate centering.
		if(handler == null || !handler.postDelayed(this.m_CenterDisplayedClipRectAction, DURATION_CENTER_DISPLAYED_CLIP_RECT))
			return false;
		
		// complete
		this.m_IsCenteringDisplayedClipRectScheduled = true;
		return true;
	}
	
	
	/**
	 * Set clip rectangle.
	 * @param clipRect Clip rectangle.
	 * @return Always true.
	 */
	public boolean setClipRect(Rect clipRect) {
		return this.setClipRect(clipRect, true);
	}


	/**
	 * Set clip rectangle.
	 * @param clipRect Clip rectangle.
	 * @param animated True to move image to center with animation, if original clip rectangle has been changed.
	 * @return Always true.
	 */
	public boolean setClipRect(Rect clipRect, boolean animated) {
		// check state
		if(clipRect == null || clipRect.isEmpty()) {
			// A null or empty clip rectangle clears the clip. Setting the current value again does
			// nothing and returns early.
			if(this.m_OriginalClipRect.isEmpty())
				return true;
		}
		else if(this.m_OriginalClipRect.equals(clipRect))
			return true;
		
		// set clip rectangle instance
		this.m_HasClipRect = (clipRect != null && !clipRect.isEmpty());
		if(this.m_HasClipRect)
			this.m_OriginalClipRect.set(clipRect);
		else
			this.m_OriginalClipRect.setEmpty();
		
		// re-do fit to view
		this.cancelCenteringDisplayedClipRect();
		if(this.m_HasClipRect && this.m_IsEditable) {
			// The fit-to-view override in this class ignores calls while an editable clip exists,
			// so super is called directly.
			super.setFitToViewOnly(false, animated);
			this.moveDisplayedClipRectToCenter(animated);
		}
		else {
			this.refreshImageBounds(animated);
			this.invalidate();
		}
		
		// complete
		return true;
	}
	

	/**
	 * Set whether image and clip rectangle is editable or not.
	 * @param editable True if image and clip rectangle is editable, false otherwise.
	 */
	public void setEditable(boolean editable) {
		this.setEditable(editable, true);
	}
	
	
	/**
	 * Set whether image and clip rectangle is editable or not.
	 * @param editable True if image and clip rectangle is editable, false otherwise.
	 * @param animated True to move image and displayed clip rectangle to center with animation, false otherwise.
	 */
	public void setEditable(boolean editable, boolean animated) {
		// check state
		if(this.m_IsEditable == editable)
			return;
		
		// update
		this.m_IsEditable = editable;
		if(editable) {
			super.setFitToViewOnly(false, animated);
			this.changeToUserImageBounds();
			this.moveDisplayedClipRectToCenter(animated);
		}
		else {
			this.cancelCenteringDisplayedClipRect();
			this.completeMovingDisplayedClipRect();
			this.cancelUserImageMoving();
		}
		
		// update UI
		this.invalidate();
	}
	
	
	// Set fit to view only mode.
	@Override
	public void setFitToViewOnly(boolean fitToViewOnly, boolean animated) {
		// fit to view is fixed when original clip rectangle is available and editable
		if(this.m_HasClipRect && this.m_IsEditable)
			return;
		// set fit to view only mode
		super.setFitToViewOnly(fitToViewOnly, animated);
	}
	
	
	/**
	 * Set fixed clip rectangle width and height ratio.
	 * @param ratio Width and height ratio. 0, minus value and {@link Float#NaN} means no fixed ratio.
	 */
	public void setFixedClipRectWidthHeightRatio(float ratio) {
		this.setFixedClipRectWidthHeightRatio(ratio, true);
	}
	
	
	/**
	 * Set fixed clip rectangle width and height ratio.
	 * @param ratio Width and height ratio. 0, minus value and {@link Float#NaN} means no fixed ratio.
	 * @param animated True to move image and displayed clip rectangle to center with animation, false otherwise.
	 */
	public void setFixedClipRectWidthHeightRatio(float ratio, boolean animated) {
		this.completeMovingDisplayedClipRect();
		this.cancelUserImageMoving();
		this.m_FixedClipRectWidthHeightRatio = ratio;
		if(!this.m_HasClipRect)
			return;
		this.cancelCenteringDisplayedClipRect();
		// If the clip is free-floating and centering is not required, the ratio is applied in
		// place. Otherwise the image is re-centered around the adjusted clip.
		if(!this.m_IsDisplayedClipRectCentered && !this.isCenteringDisplayedClipRectNeeded()) {
			// adjust clip rectangle
			this.getAdjustedUserImageBounds(this.m_TempImageBounds);
			this.prepareTransformedImageRect(this.m_TempImageBounds, this.m_TransformedImageRect);
			this.calculateClipRect(this.m_TempImageBounds, this.m_TransformedImageRect, this.m_ClipMode, this.getMinClipWidth(), this.getMinClipHeight(), this.m_DisplayedClipRectVertices, PIVOT_FLAG_CENTER, this.m_OriginalClipRect);
			this.calculateDisplayedClipRectVertices(this.m_TempImageBounds, this.m_OriginalClipRect, this.m_ClipMode, PIVOT_FLAG_CENTER, this.m_DisplayedClipRectVertices);
			this.refreshImageBounds(true);
			this.reportClipRect(true, this.m_TempImageBounds, false);
		}
		else {
			// move image to center
			this.moveDisplayedClipRectToCenter(animated);
			this.getTargetImageBounds(this.m_TempImageBounds);
			this.reportClipRect(true, this.m_TempImageBounds, false);
		}
	}
	
	
	/**
	 * Set minimum clip size.
	 * @param minClipWidth Minimum clip rectangle width.
	 * @param minClipHeight Minimum clip rectangle height.
	 */
	public void setMinClipSize(int minClipWidth, int minClipHeight) {
		this.setMinClipSize(minClipWidth, minClipHeight, true);
	}
	
	
	/**
	 * Set minimum clip size.
	 * @param minClipWidth Minimum clip rectangle width.
	 * @param minClipHeight Minimum clip rectangle height.
	 * @param animated True to move image and displayed clip rectangle to center with animation, false otherwise.
	 */
	public void setMinClipSize(int minClipWidth, int minClipHeight, boolean animated) {
		minClipWidth = Math.max(0, minClipWidth);
		minClipHeight = Math.max(0, minClipHeight);
		// Clip work is redone only when the current clip is smaller than the new minimum. A larger
		// minimum of 0 is stored, but the getters report 1 for an empty minimum.
		boolean sizeChanged = (this.m_OriginalClipRect.width() < minClipWidth
				|| this.m_OriginalClipRect.height() < minClipHeight);
		if(sizeChanged) {
			this.completeMovingDisplayedClipRect();
			this.cancelUserImageMoving();
		}
		this.m_MinClipRect.right = minClipWidth;
		this.m_MinClipRect.bottom = minClipHeight;
		if(!sizeChanged)
			return;
		this.cancelCenteringDisplayedClipRect();
		if(!this.m_IsDisplayedClipRectCentered && !this.isCenteringDisplayedClipRectNeeded()) {
			// adjust clip rectangle
			this.getAdjustedUserImageBounds(this.m_TempImageBounds);
			this.prepareTransformedImageRect(this.m_TempImageBounds, this.m_TransformedImageRect);
			this.calculateClipRect(this.m_TempImageBounds, this.m_TransformedImageRect, this.m_ClipMode, this.getMinClipWidth(), this.getMinClipHeight(), this.m_DisplayedClipRectVertices, PIVOT_FLAG_CENTER, this.m_OriginalClipRect);
			this.calculateDisplayedClipRectVertices(this.m_TempImageBounds, this.m_OriginalClipRect, this.m_ClipMode, PIVOT_FLAG_CENTER, this.m_DisplayedClipRectVertices);
			this.refreshImageBounds(true);
			this.reportClipRect(true, this.m_TempImageBounds, false);
		}
		else // move image to center
			this.moveDisplayedClipRectToCenter(animated);
	}
	
	
	/**
	 * Set padding.
	 * @param left Left padding in pixels.
	 * @param top Top padding in pixels.
	 * @param right Right padding in pixels.
	 * @param bottom Bottom padding in pixels.
	 * @param animated True to automatically move image with animation after padding changed.
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom, boolean animated) {
		super.setPadding(left, top, right, bottom, animated);
		if(this.isCenteringDisplayedClipRectNeeded() && !this.m_IsCenteringDisplayedClipRectScheduled)
			this.moveDisplayedClipRectToCenter(animated);
	}
	
	
	/**
	 * Set padding.
	 * @param start Start padding in pixels.
	 * @param top Top padding in pixels.
	 * @param end End padding in pixels.
	 * @param bottom Bottom padding in pixels.
	 * @param animated True to automatically move image with animation after padding changed.
	 */
	@Override
	public void setPaddingRelative(int start, int top, int end, int bottom, boolean animated) {
		super.setPaddingRelative(start, top, end, bottom, animated);
		if(this.isCenteringDisplayedClipRectNeeded() && !this.m_IsCenteringDisplayedClipRectScheduled)
			this.moveDisplayedClipRectToCenter(animated);
	}
	
	
	public void setPivotIndexAndIgnorePos(int pivotIndex, boolean isIgnoreXPos, boolean isIgnoreYPos) {
		if(this.m_PivotIndex == pivotIndex && this.m_IsIgnoreXPos == isIgnoreXPos && this.m_IsIgnoreYPos == isIgnoreYPos)
			return;
		this.m_PivotIndex = pivotIndex;
		this.m_IsIgnoreXPos = isIgnoreXPos;
		this.m_IsIgnoreYPos = isIgnoreYPos;
		this.invalidate();
	}
	
	
	/**
	 * Set whether should show clipped image region only or not.
	 * @param clippedOnly True if should show clipped image region only, false if should show full image with mask.
	 */
	public void setShowClippedImageOnly(boolean clippedOnly) {
		this.setShowClippedImageOnly(clippedOnly, true);
	}
	
	
	/**
	 * Set whether should show clipped image region only or not.
	 * @param clippedOnly True if should show clipped image region only, false if should show full image with mask.
	 * @param animated True to move image with animation when clip rectangle changed.
	 */
	public void setShowClippedImageOnly(boolean clippedOnly, boolean animated) {
		// check state
		if(this.m_ShowClippedImageOnly == clippedOnly)
			return;
		
		// update
		this.m_ShowClippedImageOnly = clippedOnly;
		
		// re-do fit to view
		this.cancelCenteringDisplayedClipRect();
		this.completeMovingDisplayedClipRect();
		this.cancelUserImageMoving();
		this.cancelImageAutoScrolling();
		this.cancelImageBoundsAnimation();
		this.refreshImageBounds(animated);
	}
	
	
	/**
	 * Check whether only clipped region is visible or not.
	 * @return True if only clipped region is visible, false if full bitmap is visible but with mask on un-clipped area.
	 */
	public boolean showClippedImageOnly() {
		return this.m_ShowClippedImageOnly;
	}
	
	
	// Start moving displayed clip rectangle.
	private boolean startMovingDisplayedClipRect(MotionEvent event) {
		// get position
		float x = event.getX();
		float y = event.getY();
		
		// check distance to vertices
		float[] vertices = this.m_DisplayedClipRectVertices;
		// Both locks are cleared first so a corner grab, which returns from the loop before the
		// edge test, never inherits an axis lock from the previous drag.
		this.m_IsIgnoreXPos = false;
		this.m_IsIgnoreYPos = false;
		for(int i = 0; i < 4; i++) {
			int index = i * 2;
			float vx = vertices[index];
			float vy = vertices[index + 1];
			float dx = Math.abs(x - vx);
			float dy = Math.abs(y - vy);
			// Hit testing uses a square of 75 pixels on each side of the point rather than a
			// circle. Corners are tested before the midpoint of the following edge, so a corner
			// wins when both are within reach.
			if(dx <= CLIP_RECT_CONTROL_POINT_RADIUS && dy <= CLIP_RECT_CONTROL_POINT_RADIUS)	// start moving displayed clip rect
				return this.startMovingDisplayedClipRect(i);
			
			// check center of edge to next vertex
			int next_i = (i + 1) % 4; 
			index = next_i * 2;
			float vx2 = vertices[index];
			float vy2 = vertices[index + 1];
			float cx = (vx + vx2) / 2;
			float cy = (vy + vy2) / 2;
			dx = Math.abs(x - cx);
			dy = Math.abs(y - cy);
			if(dx <= CLIP_RECT_CONTROL_POINT_RADIUS && dy <= CLIP_RECT_CONTROL_POINT_RADIUS) {
				// A vertical edge has equal X at both ends, so grabbing its midpoint only resizes
				// horizontally and Y is locked; grabbing any other edge locks X instead. Vertex i
				// is then dragged with one axis frozen, which moves the whole edge.
				if (vx == vx2) {
					this.m_IsIgnoreYPos = true;
					this.m_IsIgnoreXPos = false;
				} else {
					this.m_IsIgnoreYPos = false;
					this.m_IsIgnoreXPos = true;
				}
				return this.startMovingDisplayedClipRect(i);
			}
		}
		
		// not found
		return false;
	}
	
	
	// Start moving displayed clip rectangle.
	private boolean startMovingDisplayedClipRect(int movingVertexIndex) {
		// check state
		if(this.m_IsDisplayedClipRectMovingByUser)
			return false;
		if(!this.m_IsEditable || !this.m_HasClipRect)
			return false;
		
		// start moving
		this.m_MovingDisplayedClipRectVertexIndex = movingVertexIndex;
		this.m_IsDisplayedClipRectMovingByUser = true;
		this.onUserDisplayedClipRectMovingStarted(movingVertexIndex, this.m_IsIgnoreXPos, this.m_IsIgnoreYPos);
		return true;
	}

	
	/**
	 * Temporarily disable move displayed clip rectangle to center when original clip rectangle changed.
	 * @return Handle to re-enable move displayed clip rectangle to center when original clip rectangle changed.
	 */
	public Handle suspendCenteringDisplayedClipRect() {
		// create handle
		Handle handle = new Handle("SuspendCenteringDisplayedClipRect") {
			// Closing the handle removes it from the list. Closing it a second time does nothing
			// because the removal fails.
			@Override
			protected void onClose(int flags) {
				resumeCenteringDisplayedClipRect(this);
			}
		};
		
		// add handle
		this.m_SuspendCenteringClipRectHandles.add(handle);
		// Only the first suspension cancels pending centering. Centering resumes only when the
		// last handle has been removed.
		if(this.m_SuspendCenteringClipRectHandles.size() == 1)
			this.cancelCenteringDisplayedClipRect();
		
		return handle;
	} 
	
	
	// Convert pivot flags to flags of Geometry class
	private int convertPivotFlagsToGeometryFlags(int pivotFlags) {
		// convert to geometry flag
		int flags;
		// Both center bits set means the pivot is the rectangle center; otherwise the horizontal
		// and vertical parts are translated separately and OR-ed, so a corner drag such as
		// RIGHT|BOTTOM yields one X flag plus one Y flag. The numeric values are the Geometry flag
		// constants this class passes through unchanged.
		if((pivotFlags & PIVOT_FLAG_CENTER) == PIVOT_FLAG_CENTER)
			flags = 0x600000;
		else {
			if((pivotFlags & PIVOT_FLAG_CENTER_X) == PIVOT_FLAG_CENTER_X)
				flags = 0x200000;
			else if((pivotFlags & PIVOT_FLAG_LEFT) == PIVOT_FLAG_LEFT)
				flags = 0x20000;
			else if((pivotFlags & PIVOT_FLAG_RIGHT) == PIVOT_FLAG_RIGHT)
				flags = 0x80000;
			else
				flags = 0;
			if((pivotFlags & PIVOT_FLAG_CENTER_Y) == PIVOT_FLAG_CENTER_Y)
				flags |= 0x400000;
			else if((pivotFlags & PIVOT_FLAG_TOP) == PIVOT_FLAG_TOP)
				flags |= 0x40000;
			else if((pivotFlags & PIVOT_FLAG_BOTTOM) == PIVOT_FLAG_BOTTOM)
				flags |= 0x100000;
		}
		return flags;
	}
	
	
	
}
