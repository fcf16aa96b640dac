package com.ixlalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.ixlalor.base.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of items which scrolls by touch and stops with an item at its center (the current item).
 */
public class FilmstripView extends ViewGroup
{
	/**
	 * Scroll mode: user can't scroll.
	 */
	public static final int SCROLL_MODE_DISABLED = -1;
	/**
	 * Scroll mode: fling scrolls freely, then stops at the nearest item.
	 */
	public static final int SCROLL_MODE_FREE = 0;
	/**
	 * Scroll mode: fling moves by at most one item.
	 */
	public static final int SCROLL_MODE_SINGLE_ITEM = 1;
	
	
	// Constants.
	private static final String TAG = "FilmstripView";
	private static final int DURATION_SNAP = 250;
	
	
	/**
	 * Adapter which provides the items of {@link FilmstripView}.
	 */
	public static abstract class Adapter
	{
		// Attached views.
		private final List<FilmstripView> m_FilmstripViews = new ArrayList<>();
		
		/**
		 * Get number of items.
		 * @return Number of items.
		 */
		public abstract int getCount();
		
		/**
		 * Get width of item.
		 * @param position Position of item.
		 * @param filmstripWidth Width of filmstrip.
		 * @return Width of item in pixels.
		 */
		public abstract int getItemWidth(int position, int filmstripWidth);
		
		/**
		 * Notify attached views that items have been changed.
		 */
		public void notifyDataSetChanged()
		{
			for (FilmstripView view : new ArrayList<>(m_FilmstripViews))
				view.onDataSetChanged();
		}
		
		/**
		 * Put the view of item into its container, called when the item comes into view.
		 * @param position Position of item.
		 * @param container Container of item.
		 */
		public abstract void prepareItemView(int position, ViewGroup container);
		
		/**
		 * Release the view of item from its container, called when the item goes out of view.
		 * @param position Position of item.
		 * @param container Container of item.
		 */
		public void releaseItemView(int position, ViewGroup container)
		{}
	}
	
	
	/**
	 * Listener of scrolling and selection.
	 */
	public interface ScrollListener
	{
		/**
		 * Called when current item changed.
		 * @param prevPosition Previous position.
		 * @param position Current position.
		 */
		default void onCurrentItemChanged(int prevPosition, int position)
		{}
		
		/**
		 * Called when scrolling by user stopped at an item.
		 * @param position Position of item.
		 */
		default void onItemSelected(int position)
		{}
		
		/**
		 * Called when scrolling stopped.
		 */
		default void onScrollStopped()
		{}
	}
	
	
	// Fields.
	private Adapter m_Adapter;
	private final SparseArray<FrameLayout> m_Containers = new SparseArray<>();
	private int m_CurrentItem = -1;
	private final GestureDetector m_GestureDetector;
	private boolean m_IsFlinging;
	private boolean m_IsScrollingByUser;
	private boolean m_IsSnapping;
	private boolean m_IsTouching;
	private int m_ItemMargin;
	private int m_LastFedAction = -1;
	private long m_LastFedEventTime = -1;
	private int m_PendingSnapItem = -1;
	private final List<FrameLayout> m_FreeContainers = new ArrayList<>();
	private int m_ScrollMode = SCROLL_MODE_FREE;
	private ScrollListener m_ScrollListener;
	private final OverScroller m_Scroller;
	private int m_TouchDownItem = -1;
	
	
	/**
	 * Initialize new FilmstripView instance.
	 * @param context Context.
	 * @param attrs Attributes.
	 */
	public FilmstripView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_Scroller = new OverScroller(context);
		m_GestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				return FilmstripView.this.onFling(velocityX);
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				m_IsScrollingByUser = true;
				scrollToPosition(getScrollX() + Math.round(distanceX));
				return true;
			}
		});
	}
	
	
	// Get left of item in content.
	private int getItemLeft(int position)
	{
		int left = 0;
		int width = this.getWidth();
		for (int i = 0; i < position; ++i)
			left += m_Adapter.getItemWidth(i, width) + m_ItemMargin;
		return left;
	}
	
	
	// Get scroll position which puts item at center.
	private int getItemScrollX(int position)
	{
		if (m_Adapter == null || position < 0 || position >= m_Adapter.getCount())
			return this.getScrollX();
		return this.getItemLeft(position) + m_Adapter.getItemWidth(position, this.getWidth()) / 2 - this.getWidth() / 2;
	}
	
	
	// Find item nearest to center for given scroll position.
	private int findItemAt(int scrollX)
	{
		if (m_Adapter == null)
			return -1;
		int count = m_Adapter.getCount();
		int center = scrollX + this.getWidth() / 2;
		int left = 0;
		int width = this.getWidth();
		for (int i = 0; i < count; ++i)
		{
			int itemWidth = m_Adapter.getItemWidth(i, width);
			if (center < left + itemWidth + m_ItemMargin / 2 || i == count - 1)
				return i;
			left += itemWidth + m_ItemMargin;
		}
		return -1;
	}
	
	
	// Scroll.
	@Override
	public void computeScroll()
	{
		if (m_Scroller.computeScrollOffset())
		{
			this.scrollToPosition(m_Scroller.getCurrX());
			this.postInvalidateOnAnimation();
			return;
		}
		if (m_IsFlinging)
		{
			m_IsFlinging = false;
			this.snapToItem(this.findItemAt(this.getScrollX()));
			return;
		}
		if (m_IsSnapping)
		{
			m_IsSnapping = false;
			this.onScrollStopped();
		}
	}
	
	
	/**
	 * Get position of current item.
	 * @return Position, or -1 if there is no current item.
	 */
	public int getCurrentItem()
	{
		return m_CurrentItem;
	}
	
	
	/**
	 * Check whether the strip is flinging.
	 * @return True if flinging.
	 */
	public boolean isFlinging()
	{
		return m_IsFlinging;
	}
	
	
	/**
	 * Check whether user is scrolling the strip (from touch down until it stops).
	 * @return True if scrolling by user.
	 */
	public boolean isScrollingByUser()
	{
		return m_IsScrollingByUser;
	}
	
	
	/**
	 * Check whether user is touching the strip.
	 * @return True if touching.
	 */
	public boolean isTouching()
	{
		return m_IsTouching;
	}
	
	
	// Called when items changed.
	private void onDataSetChanged()
	{
		// release all items
		for (int i = m_Containers.size() - 1; i >= 0; --i)
			this.releaseContainer(m_Containers.keyAt(i));
		
		// check current item
		int count = (m_Adapter != null ? m_Adapter.getCount() : 0);
		if (m_CurrentItem >= count)
			this.updateCurrentItem(count - 1);
		else if (m_CurrentItem < 0 && count > 0)
			this.updateCurrentItem(0); // the first item is current until another is picked
		this.scrollTo(this.getItemScrollX(m_CurrentItem), 0); // current item at center, as the items moved under it
		this.requestLayout();
	}
	
	
	// Pass event to gesture detector once, as both onInterceptTouchEvent() and onTouchEvent() can receive it.
	private boolean feedGestureDetector(MotionEvent event)
	{
		if (event.getEventTime() == m_LastFedEventTime && event.getActionMasked() == m_LastFedAction)
			return true;
		m_LastFedEventTime = event.getEventTime();
		m_LastFedAction = event.getActionMasked();
		return m_GestureDetector.onTouchEvent(event);
	}
	
	
	// Fling.
	private boolean onFling(float velocityX)
	{
		if (m_ScrollMode == SCROLL_MODE_DISABLED || m_Adapter == null)
			return false;
		if (m_ScrollMode == SCROLL_MODE_SINGLE_ITEM)
		{
			int position = (m_TouchDownItem >= 0 ? m_TouchDownItem : m_CurrentItem) + (velocityX < 0 ? 1 : -1);
			this.snapToItem(Math.max(0, Math.min(m_Adapter.getCount() - 1, position)));
			return true;
		}
		int count = m_Adapter.getCount();
		if (count <= 0)
			return false;
		m_IsFlinging = true;
		m_Scroller.forceFinished(true);
		m_Scroller.fling(this.getScrollX(), 0, -Math.round(velocityX), 0, this.getItemScrollX(0), this.getItemScrollX(count - 1), 0, 0);
		this.postInvalidateOnAnimation();
		return true;
	}
	
	
	// Intercept touch events of items.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (m_ScrollMode == SCROLL_MODE_DISABLED)
			return false;
		this.onTouchEvent(ev); // an item can take the whole touch, so down and up are handled here too
		return m_IsScrollingByUser;
	}
	
	
	// Layout items.
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (changed && m_CurrentItem >= 0 && m_Scroller.isFinished())
			this.scrollTo(this.getItemScrollX(m_CurrentItem), 0);
		this.updateItemViews();
	}
	
	
	// Measure.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = this.getMeasuredHeight();
		int width = this.getMeasuredWidth();
		for (int i = m_Containers.size() - 1; i >= 0; --i)
		{
			int itemWidth = m_Adapter.getItemWidth(m_Containers.keyAt(i), width);
			m_Containers.valueAt(i).measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}
	
	
	// Called when scrolling stopped.
	private void onScrollStopped()
	{
		boolean isScrollingByUser = m_IsScrollingByUser;
		m_IsScrollingByUser = false;
		ScrollListener listener = m_ScrollListener;
		if (listener != null)
		{
			listener.onScrollStopped();
			if (isScrollingByUser && m_CurrentItem >= 0)
				listener.onItemSelected(m_CurrentItem);
		}
	}
	
	
	// Handle touch.
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (m_ScrollMode == SCROLL_MODE_DISABLED)
			return false;
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				if (event.getEventTime() == m_LastFedEventTime && m_LastFedAction == MotionEvent.ACTION_DOWN)
					break; // handled already by onInterceptTouchEvent()
				m_IsTouching = true;
				m_IsFlinging = false;
				m_PendingSnapItem = (m_IsSnapping && !m_IsScrollingByUser ? this.findItemAt(m_Scroller.getFinalX()) : -1);
				m_IsSnapping = false;
				m_Scroller.forceFinished(true);
				m_TouchDownItem = m_CurrentItem;
				break;
		}
		boolean handled = this.feedGestureDetector(event);
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				m_IsTouching = false;
				if (!m_IsFlinging && !m_IsSnapping)
				{
					if (m_IsScrollingByUser)
						this.snapToItem(this.findItemAt(this.getScrollX()));
					else if (m_PendingSnapItem >= 0)
						this.snapToItem(m_PendingSnapItem);
				}
				break;
		}
		return handled || m_IsTouching;
	}
	
	
	// Release container of item.
	private void releaseContainer(int position)
	{
		FrameLayout container = m_Containers.get(position);
		if (container == null)
			return;
		m_Containers.remove(position);
		if (m_Adapter != null)
			m_Adapter.releaseItemView(position, container);
		this.removeViewInLayout(container);
		m_FreeContainers.add(container);
	}
	
	
	// Scroll to given position and update current item.
	private void scrollToPosition(int scrollX)
	{
		if (m_Adapter == null || m_Adapter.getCount() <= 0)
			return;
		int minX = this.getItemScrollX(0);
		int maxX = this.getItemScrollX(m_Adapter.getCount() - 1);
		this.scrollTo(Math.max(minX, Math.min(maxX, scrollX)), 0);
		this.updateCurrentItem(this.findItemAt(this.getScrollX()));
		this.updateItemViews();
	}
	
	
	/**
	 * Set adapter.
	 * @param adapter Adapter.
	 */
	public void setAdapter(Adapter adapter)
	{
		if (m_Adapter == adapter)
			return;
		for (int i = m_Containers.size() - 1; i >= 0; --i)
			this.releaseContainer(m_Containers.keyAt(i));
		if (m_Adapter != null)
			m_Adapter.m_FilmstripViews.remove(this);
		m_Adapter = adapter;
		if (adapter != null)
			adapter.m_FilmstripViews.add(this);
		m_CurrentItem = (adapter != null && adapter.getCount() > 0 ? 0 : -1);
		this.scrollTo(this.getItemScrollX(m_CurrentItem), 0);
		this.requestLayout();
	}
	
	
	/**
	 * Move given item to center.
	 * @param position Position of item, -1 for no current item.
	 * @param animate True to scroll with animation.
	 */
	public void setCurrentItem(int position, boolean animate)
	{
		if (m_Adapter == null || position < 0 || position >= m_Adapter.getCount())
		{
			if (position == -1)
				this.updateCurrentItem(-1);
			else
				Log.w(TAG, "setCurrentItem() - Invalid position : " + position);
			return;
		}
		m_Scroller.forceFinished(true);
		m_IsFlinging = false;
		if (animate && this.isLaidOut())
		{
			this.snapToItem(position);
			return;
		}
		m_IsSnapping = false;
		this.updateCurrentItem(position);
		this.scrollTo(this.getItemScrollX(position), 0);
		this.updateItemViews();
	}
	
	
	/**
	 * Set margin between items.
	 * @param margin Margin in pixels.
	 */
	public void setItemMargin(int margin)
	{
		if (m_ItemMargin == margin)
			return;
		m_ItemMargin = margin;
		this.requestLayout();
	}
	
	
	/**
	 * Set scroll listener.
	 * @param listener Listener, or null to remove.
	 */
	public void setScrollListener(ScrollListener listener)
	{
		m_ScrollListener = listener;
	}
	
	
	/**
	 * Set scroll mode.
	 * @param mode {@link #SCROLL_MODE_DISABLED}, {@link #SCROLL_MODE_FREE} or {@link #SCROLL_MODE_SINGLE_ITEM}.
	 */
	public void setScrollMode(int mode)
	{
		m_ScrollMode = mode;
	}
	
	
	// Scroll to put item at center with animation.
	private void snapToItem(int position)
	{
		if (position < 0)
		{
			this.onScrollStopped();
			return;
		}
		int targetX = this.getItemScrollX(position);
		m_Scroller.forceFinished(true);
		m_IsSnapping = true;
		m_Scroller.startScroll(this.getScrollX(), 0, targetX - this.getScrollX(), 0, DURATION_SNAP);
		this.postInvalidateOnAnimation();
	}
	
	
	// Update current item.
	private void updateCurrentItem(int position)
	{
		if (m_CurrentItem == position)
			return;
		int prevPosition = m_CurrentItem;
		m_CurrentItem = position;
		if (m_ScrollListener != null)
			m_ScrollListener.onCurrentItemChanged(prevPosition, position);
	}
	
	
	// Prepare items in view and release others.
	private void updateItemViews()
	{
		if (m_Adapter == null)
			return;
		int width = this.getWidth();
		int height = this.getHeight();
		int count = m_Adapter.getCount();
		int visibleLeft = this.getScrollX();
		int visibleRight = visibleLeft + width;
		int left = 0;
		for (int i = 0; i < count; ++i)
		{
			int itemWidth = m_Adapter.getItemWidth(i, width);
			int right = left + itemWidth;
			if (right > visibleLeft && left < visibleRight)
			{
				FrameLayout container = m_Containers.get(i);
				if (container == null)
				{
					container = (m_FreeContainers.isEmpty() ? new FrameLayout(this.getContext()) : m_FreeContainers.remove(m_FreeContainers.size() - 1));
					m_Containers.put(i, container);
					this.addViewInLayout(container, -1, new LayoutParams(itemWidth, height), true);
					m_Adapter.prepareItemView(i, container);
				}
				container.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				container.layout(left, 0, right, height);
			}
			else
				this.releaseContainer(i);
			left = right + m_ItemMargin;
		}
		for (int i = m_Containers.size() - 1; i >= 0; --i)
		{
			if (m_Containers.keyAt(i) >= count)
				this.releaseContainer(m_Containers.keyAt(i));
		}
		this.invalidate();
	}
}
