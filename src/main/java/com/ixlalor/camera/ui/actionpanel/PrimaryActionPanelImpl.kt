/*
 * Runs the camera screen's primary action panel: a top row of first-level items where clicking a
 * group item opens a second-level row of its sub-items, plus a settings icon.
 * onCaptureUILayoutReady inflates the panel and adds first-level views. onItemClick routes clicks
 * to expandSecondLevelPanel or collapseSecondLevelPanel. Expansion moves PROP_SUB_PANEL_STATE to
 * EXPANDING, adds sub-item views and schedules checkSecondLayerItemLayoutReady, which waits for
 * layout before animating and setting EXPANDED. Collapse moves it through COLLAPSING to COLLAPSED
 * in onSecondLevelPanelCollapsed, which also opens any group queued in activeNextFirstLevelItem.
 * Capture-state callbacks, touches, the back key, pausing and camera changes all collapse the open
 * group.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.state
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.captureState
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.isCountDownStarted
import com.ixlalor.camera.isReviewing
import com.ixlalor.camera.obtainStyledDimensionPixel
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.KeyEventHandler
import com.ixlalor.camera.ui.KeyEventResult
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.view.MotionEventArgs

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Default implementation of [PrimaryActionPanel].
 */
class PrimaryActionPanelImpl(activity: CameraActivity) :
	AbstractActionPanel("Primary action panel", activity), PrimaryActionPanel, SettingsIcon
{
	// Durations and delays are Feature values read at each call site with getLong and a number
	// such as 325, 175 or 500. The result goes to setDuration or setStartDelay, which take
	// milliseconds.
	companion object
	{
		// Features.
		private val DURATION_EXPAND_COLLAPSE_PANEL = Feature.create("PrimaryActionPanel.DurationExpandCollapsePanel")
		private val DURATION_ITEM_FADE_IN_OUT_ANIMATION = Feature.create("PrimaryActionPanel.DurationFadeInOutAnimation")
		private val DELAY_SECOND_LAYER_ITEM_FADE_IN_OUT_ANIMATION= Feature.create("PrimaryActionPanel.DelaySecondLayerItemFadeInOutAnimation")

		// Private constants.
		private const val UI_UPDATE_FLAG_VISIBILITY = 0x100L
		// The two UI update flags are separate bits, so they can be ORed into one scheduleUpdateUI
		// call. onUpdateUI tests each bit with `and`. For example, 0x100 or 0x200 = 0x300 runs
		// both updateVisibility and updateSettingsEnability.
		private const val UI_UPDATE_FLAG_SETTINGS_ENABILITY = 0x200L
		// This one alpha serves two cases: dimming first-level icons while a group or the filter
		// panel is open, and dimming the settings icon while it is disabled or a group is open.
		private const val FIRST_LEVEL_ITEM_DISABLED_ALPHA = 0.2f
		// Sub-items enter and leave offset toward the parent's center by 20% of their horizontal
		// distance from it. For example, a parent centered at x=540 and an item centered at 840
		// give (840-540)*0.2 = 60, so the item starts at translationX -60 and slides to 0.
		private const val SECOND_LEVEL_ITEM_TRANSLATION_RATIO = 0.2f
		// The divider and the active item's background grow from half width to full on expand and
		// shrink back to half on collapse.
		private const val DIVIDER_SCALE_X = 0.5f

		// Interpolators.
		private val INTERPOLATOR_ITEM_FADE_IN_OUT_ANIMATION = PathInterpolator(0.4f, 0f, 0.3f, 1f)
		// The collapse interpolator swaps the two x control points of the expand curve, so exit
		// motion mirrors entry.
		private val INTERPOLATOR_PRIMARY_ACTION_PANEL_BACKGROUND_EXPAND_ANIMATION = PathInterpolator(0.4f, 0f, 0.3f, 1f)
		private val INTERPOLATOR_PRIMARY_ACTION_PANEL_BACKGROUND_COLLAPSE_ANIMATION = PathInterpolator(0.3f, 0f, 0.4f, 1f)
		private val INTERPOLATOR_PRIMARY_ACTION_PANEL_ANIMATION = PathInterpolator(0.4f, 0f, 0.3f, 1f)
	}


	// Private fields.
	private var activeFirstLevelItem: ActionItemGroup<*>? = null
	// activeFirstLevelItem is the group whose sub-items are open, or null when collapsed.
	// activeNextFirstLevelItem holds a group clicked while another was open.
	// onSecondLevelPanelCollapsed expands it once the running collapse finishes.
	private var activeNextFirstLevelItem: ActionItemGroup<*>? = null
	private var containerView: View? = null
	private var containerViewBackground : View? = null
	private var containerViewDivider: View? = null
	private var defaultItemPadding: Int = 0
	private var defaultItemWidth: Int = 0
	internal var filterPanel: FilterPanel? = null
	private var firstLevelItemContainerView: ViewGroup? = null
	// Reset to false on each expansion and set true once sub-item views have a width. This keeps
	// the entrance animation and the EXPANDED state to one run per expansion.
	private var isSecondLevelItemLayoutReady = false
	private var secondLevelItemContainerView: ViewGroup? = null
	private var settingsItemContainerView: View? = null
	// Handle.INVALID means no lock is held. Expand and collapse acquire the lock only when none is
	// held, so overlapping transitions share one lock. onSecondLevelPanelExpanded and
	// onSecondLevelPanelCollapsed release it by storing the result of close().
	private var secondLevelPanelAnimationLockHandle = Handle.INVALID
	// Holds every outstanding disable handle. The settings icon becomes enabled again only after
	// all of them are closed.
	private val settingsIconDisableHandles = HashSet<Handle>()
	// expandSecondLevelPanel reschedules this layout check, the check schedules itself again while
	// sub-items are still unmeasured, and PAUSED cancels it.
	private val checkSecondLayerItemLayoutReadyOperation =
		UniqueDispatcherOperation(this, this::checkSecondLayerItemLayoutReady)


	/**
	 * Initialize new [PrimaryActionPanelImpl] instance.
	 * @param activity [CameraActivity] instance.
	 */
	init
	{
		enablePropertyLogs(ActionPanel.PROP_PANEL_STATE, 1)
		enablePropertyLogs(ActionPanel.PROP_SUB_PANEL_STATE, 1)
	}


	// Check whether second-level item layout of panel is ready or not.
	@AccessOnDependencyThread
	private fun checkSecondLayerItemLayoutReady()
	{
		// check state
		if (isSecondLevelItemLayoutReady)
			// Stops a second run once the entrance animation has started for this expansion.
			return
		// Only these activity states run the check. In any other state it returns without
		// rescheduling, so nothing animates until another expansion reschedules it.
		when (this.cameraActivity.state)
		{
			BaseActivity.State.STARTING,
			BaseActivity.State.RESUMING,
			BaseActivity.State.RUNNING,
			BaseActivity.State.PAUSING ->
			{
				// check container views
				val secondLevelItemContainerView = this.secondLevelItemContainerView ?: return
				// With no sub-item views there is nothing to measure, so the check ends without
				// scheduling another.
				if (secondLevelItemContainerView.childCount <= 0)
					return

				// check layout
				val view = secondLevelItemContainerView.getChildAt(0)
				// A zero width means the first sub-item has not been laid out yet. The screen
				// positions read below would be wrong then, so the check is queued again and
				// repeats until layout gives the view a width.
				if (view.width <= 0)
				{
					Log.w(TAG, "checkSecondLayerItemLayoutReady() - Not ready, check later")
					this.checkSecondLayerItemLayoutReadyOperation.schedule()
					return
				}
				Log.w(TAG, "checkSecondLayerItemLayoutReady() - Ready")
				this.isSecondLevelItemLayoutReady = true

				// run animations
				this.containerViewBackground?.let { containerBg ->
					containerBg.alpha = 0f
					// The background starts transparent and one full height above its place, then
					// fades in while sliding down to translationY 0.
					containerBg.translationY = -containerBg.height.toFloat()
					containerBg.visibility = View.VISIBLE
					containerBg.animate()
						.alpha(1f)
						.translationY(0f)
						.setStartDelay(0)
						.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_PRIMARY_ACTION_PANEL_BACKGROUND_EXPAND_ANIMATION)
						.setDuration(DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
						.start()
				}
				// The sub-item row starts shifted up by its own height and slides down alongside
				// the background.
				secondLevelItemContainerView.translationY = -secondLevelItemContainerView.height.toFloat()
				secondLevelItemContainerView.visibility = View.VISIBLE
				secondLevelItemContainerView.animate()
					.translationY(0f)
					.setStartDelay(0)
					.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_PRIMARY_ACTION_PANEL_BACKGROUND_EXPAND_ANIMATION)
					.setDuration(DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
					.start()
				// process each item
				secondLevelItemContainerView.alpha = 1f
				// baseX is the screen X of the open group's view center. Each sub-item's offset is
				// measured from it. baseX is null when that view holder is missing, and items then
				// only fade.
				this.activeFirstLevelItem?.let { parentItem ->
					val baseX = (this.findItemViewHolder(parentItem) as? ItemViewHolder<*>)?.let { holder ->
						val loc = IntArray(2)
						holder.view.getLocationOnScreen(loc)
						loc[0] + (holder.view.width / 2)
					}
					for (item in parentItem.items)
					{
						(this.findItemViewHolder(item) as ItemViewHolder<*>?)?.also { holder ->
							holder.view.alpha = 0f
							holder.view.animate()
								.alpha(1f)
								.setStartDelay(PrimaryActionPanelImpl.DELAY_SECOND_LAYER_ITEM_FADE_IN_OUT_ANIMATION.getLong(175))
								.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
								.start()
							// For example, baseX 540 and an item centered at 300 give
							// (300-540)*0.2 = -48, so translationX starts at 48 and the item
							// slides left to its place.
							if (baseX != null)
							{
								val value = run {
									val loc = IntArray(2)
									holder.view.getLocationOnScreen(loc)
									(loc[0] + (holder.view.width / 2) - baseX) * PrimaryActionPanelImpl.SECOND_LEVEL_ITEM_TRANSLATION_RATIO
								}
								holder.view.translationX = -value
								holder.view.animate()
									.translationX(0f)
									.setStartDelay(0)
									.setDuration(PrimaryActionPanelImpl.DURATION_EXPAND_COLLAPSE_PANEL.getLong(500))
									.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_PRIMARY_ACTION_PANEL_ANIMATION)
									.start()
							}
						}
					}
				}

				// update state
				this.onSecondLevelPanelExpanded()
			}
			else -> {}
		}
	}


	// Collapse sub-panel.
	@AccessOnDependencyThread
	override fun collapseSubPanel(animate: Boolean, flags: Int)
	{
		// check state
		this.verifyAccess()
		// Does nothing unless the panel is running or initializing. The flags argument plays no
		// part in the collapse.
		if (!this.isRunningOrInitializing)
			return

		// collapse
		this.collapseSecondLevelPanel(animate)
	}


	// Collapse second-level panel.
	@AccessOnDependencyThread
	private fun collapseSecondLevelPanel(animate: Boolean = true)
	{
		// check state
		if (this.activeFirstLevelItem == null)
			// With no open group there is nothing to collapse, so repeated calls return here.
			return
		Log.v(TAG, "collapseSecondLevelPanel()")
		// When setReadOnlyAndCheckFinalValue reports false, the collapse is abandoned: views stay
		// as they are and activeFirstLevelItem is kept.
		if (!this.setReadOnlyAndCheckFinalValue(ActionPanel.PROP_SUB_PANEL_STATE, ActionPanel.PanelState.COLLAPSING))
		{
			Log.w(TAG, "collapseSecondLevelPanel() - Interrupted")
			return
		}

		// run animations
		val containerView = this.secondLevelItemContainerView
		// Without animation, running animations are cancelled and views jump to their collapsed
		// values. onSecondLevelPanelCollapsed then runs before this method returns, which
		// expandSecondLevelPanel and onItemRemoving rely on. With animation but no container view,
		// onSecondLevelPanelCollapsed is posted to the dispatcher instead.
		if (!animate)
		{
			// finish all animations
			containerView?.let {
				it.animate().cancel()
				it.alpha = 0f
			}
			this.containerViewBackground?.let {
				it.animate().cancel()
				it.alpha = 0f
				it.scaleY = 1f
				// Resets pivotY so the background scales from its top edge next time.
				it.pivotY = 0f
				it.visibility = View.INVISIBLE
			}
			this.containerViewDivider?.let {
				it.animate().cancel()
				it.scaleX = 1f
				it.alpha = 1f
				it.visibility = View.INVISIBLE
			}
			this.activeFirstLevelItem?.let { activeFirstLevelItem ->
				(this.findItemViewHolder(activeFirstLevelItem) as? ItemViewHolder<*>)?.let {
					it.backgroundView?.also { bg ->
						bg.animate().cancel()
						bg.scaleX = 1f
						bg.alpha = 1f
						bg.visibility = View.INVISIBLE
					}
				}
			}

			// update states
			this.onSecondLevelPanelCollapsed()
		}
		else if (containerView != null)
		{
			// acquire animation lock
			if (this.secondLevelPanelAnimationLockHandle.isInvalid)
			{
				// The lock is acquired only when none is held, so a collapse that interrupts an
				// expansion keeps the same lock.
				this.secondLevelPanelAnimationLockHandle = acquireAnimationLock(
					"AnimateSecondLevelPanel",
					AnimationHint.LIGHT_WEIGHT,
					-1)
			}

			// animate second-level items
			containerView.animate()
				.translationY(-(this.containerViewBackground?.height?.toFloat() ?: 0f))
				.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
				.setStartDelay(PrimaryActionPanelImpl.DELAY_SECOND_LAYER_ITEM_FADE_IN_OUT_ANIMATION.getLong(175))
				.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_PRIMARY_ACTION_PANEL_BACKGROUND_COLLAPSE_ANIMATION)
				.withEndAction {
					// When the slide-up ends, the row is hidden and its sub-item views are
					// detached.
					containerView.visibility = View.INVISIBLE
					containerView.removeAllViews()
				}.start()

			// animate background
			this.containerViewBackground?.also { containerBg ->
				containerBg.animate()
					.alpha(0f)
					.translationY(-containerBg.height.toFloat())
					.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_PRIMARY_ACTION_PANEL_BACKGROUND_COLLAPSE_ANIMATION)
					.setStartDelay(PrimaryActionPanelImpl.DELAY_SECOND_LAYER_ITEM_FADE_IN_OUT_ANIMATION.getLong(175))
					.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
					.withEndAction {
						// The background's end action completes an animated collapse. Without a
						// background view, a post delayed by the start delay plus duration (175 +
						// 325 = 500 with those numbers) reaches COLLAPSED at about the same
						// moment.
						containerBg.visibility = View.INVISIBLE
						this.onSecondLevelPanelCollapsed()
					}.start()
			} ?: dispatcher.post(PrimaryActionPanelImpl.DELAY_SECOND_LAYER_ITEM_FADE_IN_OUT_ANIMATION.getLong(175) + PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325)) { this.onSecondLevelPanelCollapsed() }

			// animate divider
			this.containerViewDivider?.also { divider ->
				divider.animate()
					.alpha(0f)
					.scaleX(PrimaryActionPanelImpl.DIVIDER_SCALE_X)
					.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_PRIMARY_ACTION_PANEL_ANIMATION)
					.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
					.start()
			}

			// animate background of active item
			this.activeFirstLevelItem?.let { activeFirstLevelItem ->
				(this.findItemViewHolder(activeFirstLevelItem) as? ItemViewHolder<*>)?.also { holder ->
					holder.backgroundView?.also { bg ->
						bg.animate()
							.alpha(0f)
							.scaleX(PrimaryActionPanelImpl.DIVIDER_SCALE_X)
							.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_PRIMARY_ACTION_PANEL_ANIMATION)
							.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
							.start()
					}

					// items
					val baseX = run {
						// Center X of the open group's view on screen. Sub-items slide toward it
						// as they fade out, the reverse of the entrance offset.
						val loc = IntArray(2)
						holder.view.getLocationOnScreen(loc)
						loc[0] + (holder.view.width / 2)
					}
					for (item in activeFirstLevelItem.items)
					{
						(this.findItemViewHolder(item) as ItemViewHolder<*>?)?.also { holder ->
							holder.view.animate()
								.alpha(0f)
								.setStartDelay(0)
								.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
								.start()
							// Same 20% offset as on entry, but animated from 0 to -transX so items
							// drift toward the parent's center while fading out.
							val transX = run {
								val loc = IntArray(2)
								holder.view.getLocationOnScreen(loc)
								(loc[0] + (holder.view.width / 2) - baseX) * PrimaryActionPanelImpl.SECOND_LEVEL_ITEM_TRANSLATION_RATIO
							}
							holder.view.animate()
								.translationX(-transX)
								.setStartDelay(0)
								.setDuration(PrimaryActionPanelImpl.DURATION_EXPAND_COLLAPSE_PANEL.getLong(500))
								.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_PRIMARY_ACTION_PANEL_ANIMATION)
								.start()
						}
					}
				}
			}
		}
		else
			this.dispatcher.post { this.onSecondLevelPanelCollapsed() }

		// enable settings icon
		this.settingsItemContainerView?.let {
			// check capture state
			when (this.videoCaptureController.captureState) {
				// While video capture is starting, recording, pausing, paused or resuming, the
				// settings icon stays at the dim alpha that expansion gave it.
				VideoCaptureController.CaptureState.STARTING,
				VideoCaptureController.CaptureState.RECORDING,
				VideoCaptureController.CaptureState.PAUSING,
				VideoCaptureController.CaptureState.PAUSED,
				VideoCaptureController.CaptureState.RESUMING ->
					Log.v(TAG, "collapseSecondLevelPanel() - Cannot update settings on ${this.videoCaptureController.captureState}")
				else ->
					// animation
					if (!animate) {
						// Without animation the icon is restored and enabled at once.
						it.animate().cancel()
						it.alpha = 1f
						it.isEnabled = true
					} else {
						// With animation the icon fades back to full alpha and becomes enabled
						// only when the fade ends.
						it.animate()
							.alpha(1f)
							.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
							.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_ITEM_FADE_IN_OUT_ANIMATION)
							.withEndAction { it.isEnabled = true }
							.start()
					}
			}
		}

		// animate first-level items
		for (item in this.firstLevelItems)
		{
			(this.findItemViewHolder(item) as? ItemViewHolder<*>)?.also { holder ->
				if (item != this.activeFirstLevelItem)
				{
					// Without animation the icon's enabled and selected state is copied from the
					// item, and PROP_PANEL_STATE is set to EXPANDED at once. This runs for each
					// item that is not the open group.
					if (!animate)
					{
						// icon
						holder.iconView?.let { icon ->
							icon.animate().cancel()
							icon.isEnabled = item.isEnabled
							icon.isSelected = item.isSelected
						}

						// update state
						this.onFirstLevelPanelExpanded()
					}
					else if (item.isIconEnabled)
					{
						// Icons start at the dim alpha and fade to 1. PROP_PANEL_STATE returns to
						// EXPANDED as each fade ends, and onItemClick ignores first-level clicks
						// until then.
						holder.iconView?.let { icon ->
							icon.isEnabled = item.isEnabled
							icon.alpha = PrimaryActionPanelImpl.FIRST_LEVEL_ITEM_DISABLED_ALPHA
							icon.animate()
								.alpha(1f)
								.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
								.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_ITEM_FADE_IN_OUT_ANIMATION)
								.withEndAction { this.onFirstLevelPanelExpanded() }
								.start()
						}
					}
					else
					{
						// Icons that were not dimmed only get their enabled and selected state
						// copied from the item.
						holder.iconView?.let { icon ->
							icon.isEnabled = item.isEnabled
							icon.isSelected = item.isSelected
						}
					}
					// Only the open group keeps a background. Its own background is handled by the
					// cancel or shrink steps above.
					holder.backgroundView?.visibility = View.INVISIBLE
				}
			}
		}
	}


	// Disable settings icon.
	@AccessOnDependencyThread
	override fun disable(flags: Int): Handle = this.disableSettingsIcon()


	// Disable settings icon.
	@AccessOnDependencyThread
	private fun disableSettingsIcon(): Handle
	{
		// check state
		this.verifyAccess()
		// Outside running or initializing, no handle is recorded and Handle.INVALID is returned.
		if (!this.isRunningOrInitializing)
			return Handle.INVALID

		// disable
		val handle = SimpleHandle("DisableSettingsIcon") { this.enableSettingsIcon(it) }
		// Closing the handle calls enableSettingsIcon with it. Only the first outstanding handle
		// writes the property and schedules a UI update. For example, two disables leave the icon
		// disabled until both handles are closed.
		this.settingsIconDisableHandles.add(handle)
		if (this.settingsIconDisableHandles.size > 1)
			return handle
		this.setReadOnly(SettingsIcon.PROP_IS_ENABLED, false)
		this.scheduleUpdateUI(PrimaryActionPanelImpl.UI_UPDATE_FLAG_SETTINGS_ENABILITY)
		return handle
	}


	// Enable settings icon.
	@AccessOnDependencyThread
	private fun enableSettingsIcon(handle: Handle)
	{
		// check state
		this.verifyAccess()
		// Outside running or initializing, the set is not touched.
		if (!this.isRunningOrInitializing)
			return

		// enable
		if (this.settingsIconDisableHandles.remove(handle))
		{
			// remove returns false for a handle already removed, so closing a handle twice changes
			// nothing. The icon is enabled only when the last handle leaves.
			if (this.settingsIconDisableHandles.isEmpty())
			{
				this.setReadOnly(SettingsIcon.PROP_IS_ENABLED, true)
				this.scheduleUpdateUI(PrimaryActionPanelImpl.UI_UPDATE_FLAG_SETTINGS_ENABILITY)
			}
		}
	}


	// Expand second-level panel.
	@AccessOnDependencyThread
	private fun <TData> expandSecondLevelPanel(item: ActionItemGroup<out TData>): Boolean
	{
		// check items
		if (!this.firstLevelItems.contains(item))
		{
			// Preconditions: the item must be a first-level item and must have sub-items.
			// Otherwise false is returned and nothing changes.
			Log.e(TAG, "expandSecondLevelPanel() - Unknown first-level item $item")
			return false
		}
		if (item.items.isEmpty())
		{
			Log.w(TAG, "expandSecondLevelPanel() - No sub item in $item")
			return false
		}

		// collapse existing panel
		if (this.activeFirstLevelItem != null)
		{
			// Any open group is collapsed without animation, so its views are reset and the
			// sub-panel state is back to COLLAPSED before EXPANDING is set.
			Log.w(TAG, "expandSecondLevelPanel() - Collapse first")
			this.collapseSecondLevelPanel(false)
		}
		// Without a second-level container, false is returned before any state change.
		val containerView = this.secondLevelItemContainerView ?: run {
			Log.e(TAG, "expandSecondLevelPanel() - No container view")
			return false
		}

		// check state
		Log.v(TAG, "expandSecondLevelPanel()")
		// If EXPANDING does not hold as the final value, the expansion stops before
		// activeFirstLevelItem is set.
		if (!this.setReadOnlyAndCheckFinalValue(ActionPanel.PROP_SUB_PANEL_STATE, ActionPanel.PanelState.EXPANDING))
		{
			Log.w(TAG, "expandSecondLevelPanel() - Interrupted")
			return false
		}

		// update UI
		this.activeFirstLevelItem = item

		// acquire animation lock
		if (this.secondLevelPanelAnimationLockHandle.isInvalid)
		{
			// Held until onSecondLevelPanelExpanded or onSecondLevelPanelCollapsed closes it.
			this.secondLevelPanelAnimationLockHandle = this.acquireAnimationLock(
				"AnimateSecondLevelPanel",
				AnimationHint.LIGHT_WEIGHT,
				-1)
		}

		// animate first-level items
		for (otherItem in this.firstLevelItems)
		{
			(this.findItemViewHolder(otherItem) as? ItemViewHolder<*>)?.also { holder ->
				// set selected
				if (otherItem == item)
				{
					// The chosen group shows as selected at full alpha with its background
					// visible. The other items below are dimmed or just refreshed.
					holder.iconView?.isSelected = true
					holder.iconView?.alpha = 1f
					holder.backgroundView?.visibility = View.VISIBLE
				}
				else
				{
					// Enabled icons fade to the dim alpha. The end action sets that alpha once
					// more when the fade finishes.
					if (otherItem.isIconEnabled)
					{
						holder.iconView?.let { icon ->
							icon.animate()
								.alpha(PrimaryActionPanelImpl.FIRST_LEVEL_ITEM_DISABLED_ALPHA)
								.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
								.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_ITEM_FADE_IN_OUT_ANIMATION)
								.withEndAction { icon.alpha = PrimaryActionPanelImpl.FIRST_LEVEL_ITEM_DISABLED_ALPHA }
								.start()
						}
					}
					else
					{
						// Icons that are not dimmed only get their enabled and selected state
						// copied from the item.
						holder.iconView?.let { icon ->
							icon.isEnabled = otherItem.isEnabled
							icon.isSelected = otherItem.isSelected
						}
					}
					holder.backgroundView?.visibility = View.INVISIBLE
				}
			}
		}

		// add sub-item views
		for (subItem in item.items)
		{
			(this.findItemViewHolder(subItem) as ItemViewHolder<*>?)?.let {
				// Views are added before they have been measured, which is why the layout check is
				// needed before positions can be read.
				containerView.addView(it.view)
			}
		}

		// animate background view
		this.activeFirstLevelItem?.let { activeItem ->
			(this.findItemViewHolder(activeItem) as? ItemViewHolder<*>)?.also { holder ->
				val baseX = run {
					// The whole location array is kept; only its X value is used, as the divider
					// pivot.
					val loc = IntArray(2)
					holder.view.getLocationOnScreen(loc)
					loc
				}
				holder.backgroundView?.also {
					it.alpha = 0f
					it.scaleX = PrimaryActionPanelImpl.DIVIDER_SCALE_X
					it.visibility = View.VISIBLE
					it.animate()
						.alpha(1f)
						.scaleX(1f)
						.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_PRIMARY_ACTION_PANEL_ANIMATION)
						.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
						.start()
				}
				this.containerViewDivider?.also { divider ->
					divider.alpha = 0f
					divider.scaleX = PrimaryActionPanelImpl.DIVIDER_SCALE_X
					divider.visibility = View.VISIBLE
					// The divider's pivotX is set to the screen X of the active item's left edge,
					// and its scale grows around that coordinate.
					divider.pivotX = baseX[0].toFloat()
					divider.animate()
						.alpha(1f)
						.scaleX(1f)
						.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_PRIMARY_ACTION_PANEL_ANIMATION)
						.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
						.start()
				}
			}
		}

		// animate settings icon
		this.settingsItemContainerView?.also { view ->
			view.animate()
				.alpha(PrimaryActionPanelImpl.FIRST_LEVEL_ITEM_DISABLED_ALPHA)
				.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
				.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_ITEM_FADE_IN_OUT_ANIMATION)
				.start()
		}

		// check layout
		this.isSecondLevelItemLayoutReady = false
		// true means EXPANDING has begun. The entrance animation and the EXPANDED state come later
		// from checkSecondLayerItemLayoutReady.
		this.checkSecondLayerItemLayoutReadyOperation.reschedule()

		// complete
		return true
	}


	// Called when activity state changed.
	@AccessOnDependencyThread
	override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State)
	{
		when (newState)
		{
			BaseActivity.State.PAUSED ->
			{
				// On pause the open group is collapsed with animation, and any pending layout
				// check is cancelled so it cannot start an entrance animation while paused.
				this.collapseSecondLevelPanel()
				this.checkSecondLayerItemLayoutReadyOperation.cancel()
			}
			else -> {}
		}
		super.onActivityStateChanged(prevState, newState)
	}

	// Called when current active camera changed.
	@AccessOnDependencyThread
	override fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?)
	{
		// A camera switch always closes the open group.
		super.onCameraChanged(prevCamera, newCamera)

		// collapse second-level panel
		this.collapseSecondLevelPanel()
	}


	// Called when capture UI created.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady()
	{
		// Runs once the capture layout exists. It finds the filter panel, inflates the panel stub,
		// wires its views and adds first-level item views.
		super.onCaptureUILayoutReady()

		// get filter panel
		this.findComponent<FilterPanel> {
			// filterPanel stays null when the component is not found. Filter-related dimming is
			// then skipped.
			this.filterPanel = it
		}

		// get container view
		val viewStub = this.cameraActivity.findViewById(R.id.primary_action_panel) as ViewStub?
		val containerView = viewStub?.inflate()?.also { view ->
			// find item container
			this.firstLevelItemContainerView = (view.findViewById(R.id.first_level_items_container) as LinearLayout?)?.also { container ->
				val marginTop = if (this.cameraActivity.isNotchAreaHidden && (this.isSecureMode || this.isServiceMode))
					0
				else this.onePlusCamera.context.obtainStyledDimensionPixel(R.attr.primaryActionPanelMarginTop, 0)
				container.layoutParams?.let<ViewGroup.LayoutParams, Unit> {
					(it as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
						layoutParams.topMargin = marginTop
						container.requestLayout()
					}
				}
			}
			this.secondLevelItemContainerView = view.findViewById(R.id.second_level_items_container)

			// settings item
			this.settingsItemContainerView = (view.findViewById(R.id.settings_text) as TextView?)?.also { item ->
				item.visibility = if (this.isSecureMode or this.isServiceMode) View.INVISIBLE else View.VISIBLE
				item.setOnClickListener { this.onePlusCamera.startSettingsActivity() }
			}

			// background
			this.containerViewBackground = view.findViewById<View>(R.id.primary_action_panel_background)?.also { bg ->
				val bgHeight = this.onePlusCamera.context.obtainStyledDimensionPixel(R.attr.primaryActionPanelBackgroundHeight, 0)
				val topMargin = this.onePlusCamera.context.obtainStyledDimensionPixel(R.attr.primaryActionPanelMarginTop, 0)
				// In the same notch and mode case the background loses the top margin too. For
				// example, height 200 and margin 40 give 160.
				bg.layoutParams.height = if (this.cameraActivity.isNotchAreaHidden && (this.isSecureMode || this.isServiceMode))
					bgHeight - topMargin
				else bgHeight
				// Returning true consumes every touch on the background, so touches do not pass
				// through to views beneath.
				bg.setOnTouchListener { _, _ -> true }
			}

			// receiver
			view.findViewById<View>(R.id.touch_receiver)?.also { receiver ->
				val topMargin = this.obtainStyledDimensionPixels(R.attr.primaryActionPanelMarginTop, 0)
				val height = this.obtainStyledDimensionPixels(R.attr.primaryActionPanelSize, 0)
				// The touch receiver spans the top margin plus the panel size and also consumes
				// all touches in that band.
				receiver.layoutParams.height = topMargin + height
				receiver.requestLayout()
				receiver.setOnTouchListener { _, _ -> true }
			}

			// divider
			this.containerViewDivider = view.findViewById<View>(R.id.primary_action_panel_divider)
		}
		// Null when the stub is not found. updateVisibility then returns at once.
		this.containerView = containerView
		containerView?.also { view ->
			val bottom = view.paddingBottom
			val top = view.paddingTop
			val start = view.paddingStart
			val end = view.paddingEnd
			(this.onePlusCamera.context as BaseActivity).get(BaseActivity.PROP_DISPLAY_CUTOUT_INSETS)?.let {
				// The larger cutout side is added to both start and end padding. For example, left
				// 0 and right 80 add 80 to each side.
				val side = Math.max(it.left, it.right)
				view.setPaddingRelative(start + side, top, end + side, bottom)
			}
		}

		// add first-level items
		for (item in this.firstLevelItems)
		{
			(this.findItemViewHolder(item) as? ItemViewHolder<*>)?.also {
				// First-level views are added in list order; later additions go through
				// onItemAdded at their position.
				this.firstLevelItemContainerView?.addView(it.view)
			}
		}

		// update state
		if (this.firstLevelItemContainerView != null)
			// PROP_PANEL_STATE becomes EXPANDED only with a first-level container. onItemClick
			// ignores first-level clicks in any other state.
			this.setReadOnly(ActionPanel.PROP_PANEL_STATE, ActionPanel.PanelState.EXPANDED)
		else
			Log.e(TAG, "onCaptureUILayoutReady() - No first-level item container")
		if (this.secondLevelItemContainerView != null)
			// The sub-panel starts COLLAPSED only when its container exists.
			this.setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, ActionPanel.PanelState.COLLAPSED)
		else
			Log.e(TAG, "onCaptureUILayoutReady() - No second-level item container")

		// update UI
		this.forceUpdateUI(PrimaryActionPanelImpl.UI_UPDATE_FLAG_VISIBILITY)
	}


	// Create view for given item.
	@AccessOnDependencyThread
	override fun <TData> onCreateItemView(item: ActionItem<out TData>, parentItem: ActionItem<out TData>?, layoutInflater: LayoutInflater): View =
		if (this.firstLevelItems.contains(item))
			// The parent container supplies layout params, and attachToRoot is false. Views are
			// added to a container later, in onCaptureUILayoutReady, onItemAdded or
			// expandSecondLevelPanel.
			layoutInflater.inflate(R.layout.layout_primary_action_panel_item, this.firstLevelItemContainerView, false)
		else layoutInflater.inflate(R.layout.layout_primary_action_second_panel_item, this.secondLevelItemContainerView, false)


	// Create view holder for given item.
	@AccessOnDependencyThread
	override fun <TData> onCreateItemViewHolder(item: ActionItem<out TData>, parentItem: ActionItem<out TData>?, view: View): AbstractActionPanel.ItemViewHolder<TData>
	{
		// This class's own ItemViewHolder, so later casts to ItemViewHolder<*> reach iconView and
		// backgroundView.
		val viewHolder = ItemViewHolder(item, view)

		// setup view
		val isEnabled = item.get(ActionItem.PROP_IS_ENABLED)
		// Hidden items use GONE, so they take no space in the row.
		viewHolder.view.visibility = if (item.get(ActionItem.PROP_IS_VISIBLE)) View.VISIBLE else View.GONE
		viewHolder.view.isEnabled = isEnabled
		viewHolder.iconView?.let { icon ->
			icon.isEnabled = isEnabled
			icon.isSelected = item.get(ActionItem.PROP_IS_SELECTED)
			// Padding changes only when the scale differs from 1 by more than 0.01.
			this.updateItemPadding(icon, item.get(ActionItem.PROP_ICON_SCALE))
			if (ActionPanel.FEATURE_TRACE_ITEM_ICON.isTrue || ActionPanel.FEATURE_TRACE_ENABLING_STATE.isTrue)
				Log.d(TAG, "[ActionPanel] Create item view holder, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}, parent: $parentItem")
			// The icon is loaded once here; onItemIconInvalidated reloads it.
			icon.setImageDrawable(item.loadIcon())
		}

		// update background view for sub-items
		if (!this.firstLevelItems.contains(item))
			// A sub-item's background shows its selection. First-level backgrounds are driven by
			// expand and collapse instead.
			viewHolder.backgroundView?.visibility = if (item.isSelected) View.VISIBLE else View.INVISIBLE

		// complete
		return viewHolder
	}

	// Called when state of filter panel changed
	@AccessOnDependencyThread
	internal fun onFilterPanelStateChanged() {
		// Does nothing when there is no filter panel or its state is null.
		val filterPanelState = this.filterPanel?.get(FilterPanel.PROP_STATE) ?: return
		// While the filter panel is expanding or expanded, icon-enabled items without an external
		// UI element fade to the dim alpha. Other items only get their enabled and selected state
		// copied from the item.
		if (filterPanelState == FilterPanel.State.EXPANDED || filterPanelState == FilterPanel.State.EXPANDING) {
			for (item in this.firstLevelItems) {
				(this.findItemViewHolder(item) as? ItemViewHolder<*>)?.also { holder ->
					when {
						item.isIconEnabled && !item.hasExternalUiElement -> {
							holder.iconView?.let { icon ->
								icon.animate()
									.alpha(PrimaryActionPanelImpl.FIRST_LEVEL_ITEM_DISABLED_ALPHA)
									.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
									.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_ITEM_FADE_IN_OUT_ANIMATION)
									.withEndAction { icon.alpha = PrimaryActionPanelImpl.FIRST_LEVEL_ITEM_DISABLED_ALPHA }
									.start()
							}
						}
						else -> {
							holder.iconView?.let { icon ->
								icon.isEnabled = item.isEnabled
								icon.isSelected = item.isSelected
							}
						}
					}
					holder.backgroundView?.visibility = View.INVISIBLE
				}
			}
		} else if (this.get(ActionPanel.PROP_SUB_PANEL_STATE) != ActionPanel.PanelState.EXPANDING && this.get(ActionPanel.PROP_SUB_PANEL_STATE) !=  ActionPanel.PanelState.EXPANDED) {
			// Icons are restored only when the sub-panel is not expanding or expanded. Otherwise
			// they keep the dimming that expansion applied.
			for (item in this.firstLevelItems) {
				(this.findItemViewHolder(item) as? ItemViewHolder<*>)?.also { holder ->
					when {
						item.isIconEnabled && !item.hasExternalUiElement -> {
							holder.iconView?.let { icon ->
								icon.isEnabled = item.isEnabled
								icon.animate()
									.alpha(1f)
									.setDuration(PrimaryActionPanelImpl.DURATION_ITEM_FADE_IN_OUT_ANIMATION.getLong(325))
									.setInterpolator(PrimaryActionPanelImpl.INTERPOLATOR_ITEM_FADE_IN_OUT_ANIMATION)
									.withEndAction { this.onFirstLevelPanelExpanded() }
									.start()
							}
						}
						else -> {
							holder.iconView?.let { icon ->
								icon.isEnabled = item.isEnabled
								icon.isSelected = item.isSelected
							}
						}
					}
					// Backgrounds are hidden in both branches.
					holder.backgroundView?.visibility = View.INVISIBLE
				}
			}
		}
	}

	// Called when first-level panel collapsed.
	@AccessOnDependencyThread
	private fun onFirstLevelPanelCollapsed() = this.setReadOnly(ActionPanel.PROP_PANEL_STATE, ActionPanel.PanelState.COLLAPSED)


	// Called when first-level panel expanded.
	@AccessOnDependencyThread
	internal fun onFirstLevelPanelExpanded() = this.setReadOnly(ActionPanel.PROP_PANEL_STATE, ActionPanel.PanelState.EXPANDED)


	// Called when initializing.
	@AccessOnDependencyThread
	override fun onInitialize()
	{
		// Registers callbacks and reads default sizes. It runs before any view holder exists, so
		// the sizes are ready for updateItemPadding.
		super.onInitialize()

		// The callbacks below use this reference to reach the capture controllers and to add the
		// touch handler.
		val activity = this.cameraActivity

		// photo capture controller callbacks
		activity.photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE) { _, _, args ->
			if (args.newValue == PhotoCaptureController.CaptureState.STARTING)
				// Starting a photo capture closes the open group. Every capture-state change
				// schedules a visibility update.
				this.collapseSecondLevelPanel()
			this.scheduleUpdateUI(PrimaryActionPanelImpl.UI_UPDATE_FLAG_VISIBILITY)
		}
		// The countdown hides the panel, see updateVisibility.
		activity.photoCaptureController.addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED) { _, _, _ -> this.scheduleUpdateUI(PrimaryActionPanelImpl.UI_UPDATE_FLAG_VISIBILITY) }

		// video capture controller callbacks
		activity.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE) { _, _, args ->
			if(args.newValue == VideoCaptureController.CaptureState.STARTING)
				// Video capture also schedules the settings flag, because updateSettingsEnability
				// disables the icon while video is recording.
				this.collapseSecondLevelPanel()
			this.scheduleUpdateUI(PrimaryActionPanelImpl.UI_UPDATE_FLAG_VISIBILITY or PrimaryActionPanelImpl.UI_UPDATE_FLAG_SETTINGS_ENABILITY)
		}

		// touch event handler
		activity.addHandler(OnePlusCamera.EVENT_TOUCH, this::onTouchEvent)

		// register key event handler
		this.onePlusCamera.registerKeyEventHandler(object : KeyEventHandler
		{
			// Tells the key dispatcher whether the current thread is this panel's dependency
			// thread.
			override fun isDependencyThread(): Boolean = this@PrimaryActionPanelImpl.isDependencyThread

			// Back key-down is claimed only while a group is open, so other handlers see it
			// otherwise.
			override fun onKeyDown(keyCode: Int, event: KeyEvent): KeyEventResult = when (keyCode)
			{
				KeyEvent.KEYCODE_BACK ->
					if (this@PrimaryActionPanelImpl.activeFirstLevelItem != null)
						KeyEventResult.HANDLED
					else KeyEventResult.IGNORE
				else -> KeyEventResult.IGNORE
			}

			override fun onKeyUp(keyCode: Int, event: KeyEvent): KeyEventResult = when (keyCode)
			{
				KeyEvent.KEYCODE_BACK ->
				{
					// Key-up collapses and reports HANDLED only while a group is open, like
					// key-down; otherwise other handlers get it.
					val isHandled = (this@PrimaryActionPanelImpl.activeFirstLevelItem != null)
					// The collapse runs even with no open group. collapseSecondLevelPanel then
					// returns at once.
					this@PrimaryActionPanelImpl.collapseSecondLevelPanel()
					if (isHandled)
						KeyEventResult.HANDLED
					else KeyEventResult.IGNORE
				}
				else -> KeyEventResult.IGNORE
			}
		})

		// get default padding
		this.defaultItemPadding = this.onePlusCamera.context.obtainStyledDimensionPixel(R.attr.primaryActionPanelItemPadding, 0)

		// get default width
		this.defaultItemWidth = this.onePlusCamera.context.obtainStyledDimensionPixel(R.attr.primaryActionPanelItemSize, 0)
	}

	// Called when item added.
	@AccessOnDependencyThread
	override fun <TData> onItemAdded(item: ActionItem<out TData>, parentItem: ActionItem<out TData>?, position: Int)
	{
		// Super runs first, so the item is already in the panel's lists when its view is placed.
		super.onItemAdded(item, parentItem, position)

		// check state
		if (!this.isCaptureUILayoutReady)
			// Before the capture layout is ready, onCaptureUILayoutReady adds all first-level
			// views in one pass.
			return

		// check parent
		if (parentItem == null)
		{
			// first-level item
			(this.findItemViewHolder(item) as? ItemViewHolder<*>)?.also { holder ->
				this.firstLevelItemContainerView?.addView(holder.view, position)
				// A new first-level icon takes the current filter dimming: the dim alpha while the
				// filter panel is expanding or expanded, else 1. Only icon-enabled items without
				// an external UI element are touched. Sub-item views are added only when their
				// parent is the open group; otherwise they are added on the next expansion.
				this.filterPanel?.let { filterPanel ->
					val activeItem = filterPanel.get(FilterPanel.PROP_STATE)
					if (activeItem != null && (activeItem == FilterPanel.State.EXPANDED || activeItem == FilterPanel.State.EXPANDING)) {
						if (item.isIconEnabled && !item.hasExternalUiElement) {
							holder.iconView?.let {
								it.alpha = PrimaryActionPanelImpl.FIRST_LEVEL_ITEM_DISABLED_ALPHA
							}
						}
					}
					else {
						if (item.isIconEnabled && !item.hasExternalUiElement) {
							holder.iconView?.let {
								it.alpha = 1f
							}
						}
					}
				}
			}
		}
		else if (parentItem == this.activeFirstLevelItem)
		{
			// second-level item
			(this.findItemViewHolder(item) as? ItemViewHolder<*>)?.also { holder ->
				this.secondLevelItemContainerView?.addView(holder.view, position)
			}
		}

		// update UI
		this.scheduleUpdateUI(PrimaryActionPanelImpl.UI_UPDATE_FLAG_VISIBILITY)
	}


	// Called when item has been clicked.
	@AccessOnDependencyThread
	override fun <TData> onItemClick(item: ActionItem<out TData>, viewHolder: AbstractActionPanel.ItemViewHolder<TData>)
	{
		// check capture state
		if (!this.isCaptureUIEnabled)
			// Clicks are ignored while the capture UI is disabled.
			return
		// Clicks are also ignored while a photo capture is starting, capturing or stopping.
		when (this.photoCaptureController.captureState)
		{
			PhotoCaptureController.CaptureState.STARTING,
			PhotoCaptureController.CaptureState.CAPTURING,
			PhotoCaptureController.CaptureState.STOPPING -> return
			else -> {}
		}

		// check for first-level item
		if (this.firstLevelItems.contains(item))
		{
			// check state
			if (this.get(ActionPanel.PROP_PANEL_STATE) != ActionPanel.PanelState.EXPANDED)
			{
				// ignore clicking on first-level item when not ready
				return
			}

			// set next item
			if (this.activeFirstLevelItem != null && this.activeFirstLevelItem != item)
			{
				// Clicking group B while group A is open queues B and collapses A.
				// onSecondLevelPanelCollapsed then expands B. Clicking the open group or a simple
				// item only collapses.
				if (item is ActionItemGroup<*>)
					this.activeNextFirstLevelItem = item
			}

			// collapse second-level panel or change expanded item group
			if (item == this.activeFirstLevelItem || item is SimpleActionItem<*> || this.activeNextFirstLevelItem != null)
			{
				// collapse active group panel
				this.collapseSecondLevelPanel()
			}
			else if (item is ActionItemGroup<*>)
			{
				// expand first-level item
				this.expandSecondLevelPanel(item)
			}
		}
		else if (this.get(ActionPanel.PROP_SUB_PANEL_STATE) == ActionPanel.PanelState.EXPANDED)
			// A click on a sub-item closes the open group. Super still runs, so the item's own
			// click handling goes ahead.
			this.collapseSecondLevelPanel()

		// call super
		super.onItemClick(item, viewHolder)
	}


	// Called when item content description change.
	@AccessOnDependencyThread
	override fun <TData> onItemContentDescriptionChanged(item: ActionItem<out TData>)
	{
		// Only the icon gets the new description; the root view is not changed.
		super.onItemContentDescriptionChanged(item)
		(this.findItemViewHolder(item, false) as ItemViewHolder<*>?)?.let {
			it.iconView?.contentDescription = item.get(ActionItem.PROP_CONTENT_DESCRIPTION)
		}
	}


	// Called when enabling state of action item changed.
	@AccessOnDependencyThread
	override fun <TData> onItemEnablingStateChanged(item: ActionItem<out TData>, isEnabled: Boolean)
	{
		super.onItemEnablingStateChanged(item, isEnabled)

		// get view holder
		val holder = this.findItemViewHolder(item, false) as ItemViewHolder<*>? ?: run {
			// Without a view holder there is no view to update. The case is logged only when
			// tracing is on.
			if (ActionPanel.FEATURE_TRACE_ENABLING_STATE.isTrue)
				Log.w(TAG, "[ActionPanel] Cannot find item view holder when enabling state changed, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}")
			return
		}
		if (ActionPanel.FEATURE_TRACE_ENABLING_STATE.isTrue)
			Log.d(TAG, "[ActionPanel] Enabling state changed, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}")

		// update view
		holder.view.isEnabled = isEnabled
		holder.iconView?.let { icon ->
			icon.isEnabled = isEnabled

			// activeSecondItem holds this panel's sub-panel state and activeFirstItem the filter
			// panel's state.
			val activeSecondItem = this.get(ActionPanel.PROP_SUB_PANEL_STATE)
			val activeFirstItem = this.filterPanel?.get(FilterPanel.PROP_STATE)
			if (activeSecondItem == ActionPanel.PanelState.EXPANDING ||
				activeSecondItem == ActionPanel.PanelState.EXPANDED ||
				activeFirstItem != null && (activeFirstItem == FilterPanel.State.EXPANDED || activeFirstItem == FilterPanel.State.EXPANDING)) {
				// Alpha is reapplied only while icons are dimmed, because a group or the filter
				// panel is open. Otherwise any running fade keeps control of it.
				icon.alpha =
					if (item.isIconEnabled) 1f else PrimaryActionPanelImpl.FIRST_LEVEL_ITEM_DISABLED_ALPHA
			}
		}

		// collapse sub-items
		if (!isEnabled && item == this.activeFirstLevelItem)
			// Disabling the open group closes it.
			this.collapseSecondLevelPanel()
	}


	// Called when item icon texture invalidated.
	@AccessOnDependencyThread
	override fun <TData> onItemIconInvalidated(item: ActionItem<out TData>)
	{
		// Reloads the drawable for an existing view holder. A missing holder is logged only when
		// tracing is on.
		super.onItemIconInvalidated(item)
		(this.findItemViewHolder(item, false) as ItemViewHolder<*>?)?.also {
			if (ActionPanel.FEATURE_TRACE_ITEM_ICON.isTrue)
				Log.d(TAG, "[ActionPanel] Icon invalidated, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}")
			it.iconView?.setImageDrawable(item.loadIcon())
		} ?: run {
			if (ActionPanel.FEATURE_TRACE_ITEM_ICON.isTrue)
				Log.w(TAG, "[ActionPanel] Cannot find view holder when icon invalidated, item: $item, enabled: ${item.isEnabled}, icon enabled: ${item.isIconEnabled}")
		}
	}


	// Called when item icon scale changed.
	@AccessOnDependencyThread
	override fun <TData> onItemIconScaleChanged(item: ActionItem<out TData>, scale: Float)
	{
		// Recomputes padding from the item's current icon scale.
		super.onItemIconScaleChanged(item, scale)
		(this.findItemViewHolder(item, false) as ItemViewHolder<*>?)?.let {
			it.iconView?.let { icon -> this.updateItemPadding(icon, item.get(ActionItem.PROP_ICON_SCALE)) }
		}
	}


	// Called when removing item.
	@AccessOnDependencyThread
	override fun <TData> onItemRemoving(item: ActionItem<out TData>, parentItem: ActionItem<out TData>?, position: Int)
	{
		// check active item
		if (this.activeFirstLevelItem == item)
		{
			// Removing the open group collapses it without animation, so its sub-item views are
			// detached before the group goes.
			Log.w(TAG, "onItemRemoving() - First-level item $item is about to be removed")
			this.collapseSecondLevelPanel(false)
		}

		// check layout
		if (this.isCaptureUILayoutReady)
		{
			// remove view
			if (parentItem == null)
			{
				(this.findItemViewHolder(item, false) as? ItemViewHolder<*>)?.also { holder ->
					this.firstLevelItemContainerView?.removeView(holder.view)
					// The icon is also taken off the auto-rotate list along with its view.
					this.removeAutoRotateView(holder.iconView)
				}
			}
			else if (parentItem == this.activeFirstLevelItem)
			{
				(this.findItemViewHolder(item, false) as? ItemViewHolder<*>)?.let {
					this.secondLevelItemContainerView?.removeView(it.view)
				}

				// check sub items
				parentItem as ActionItemGroup<out TData>
				// Super runs last, so the parent still lists the item here. A single remaining
				// entry equal to it means the row is about to become empty, so the group is
				// closed.
				if (parentItem.items.size == 1 && parentItem.items[0] == item)
				{
					Log.w(TAG, "onItemRemoving() - All sub items will be removed, collapse panel")
					this.collapseSecondLevelPanel()
				}
			}

			// update UI
			this.scheduleUpdateUI(PrimaryActionPanelImpl.UI_UPDATE_FLAG_VISIBILITY)
		}

		// call super
		super.onItemRemoving(item, parentItem, position)
	}


	// Called when selection state of action item changed.
	@AccessOnDependencyThread
	override fun <TData> onItemSelectionChanged(item: ActionItem<out TData>, isSelected: Boolean)
	{
		// Sub-items show a background when selected; first-level items only change icon selection.
		super.onItemSelectionChanged(item, isSelected)
		(this.findItemViewHolder(item, false) as ItemViewHolder<*>?)?.also { holder ->
			holder.iconView?.isSelected = isSelected
			if (!this.firstLevelItems.contains(item))
				// Only sub-items show their selection through the background view.
				holder.backgroundView?.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
		}
	}


	// Called when visibility of action item changed.
	@AccessOnDependencyThread
	override fun <TData> onItemVisibilityChanged(item: ActionItem<out TData>, isVisible: Boolean)
	{
		// GONE matches onCreateItemViewHolder, so hidden items free their space.
		super.onItemVisibilityChanged(item, isVisible)
		(this.findItemViewHolder(item, false) as ItemViewHolder<*>?)?.let {
			it.view.visibility = if (isVisible) View.VISIBLE else View.GONE
		}
	}


	// Called when second-level panel collapsed
	@AccessOnDependencyThread
	internal fun onSecondLevelPanelCollapsed()
	{
		// update UI
		this.activeFirstLevelItem = null
		// Each sub-item view is taken off the auto-rotate list before all views are detached.
		this.secondLevelItemContainerView?.let {
			for (i in 0 until it.childCount)
			{
				this.removeAutoRotateView(it.getChildAt(i))
			}
			it.removeAllViews()
		}
		// First-level icons get their enabled and selected state back from their items, clearing
		// the forced selection on the former group. The animation lock is then released and the
		// state set to COLLAPSED.
		for (item in this.firstLevelItems)
		{
			(this.findItemViewHolder(item) as? ItemViewHolder<*>)?.also { holder ->
				holder.iconView?.isEnabled = item.isEnabled
				holder.iconView?.isSelected = item.isSelected
			}
		}

		// release animation lock
		this.secondLevelPanelAnimationLockHandle = this.secondLevelPanelAnimationLockHandle.close()

		// update state
		this.setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, ActionPanel.PanelState.COLLAPSED)

		// handle next item
		this.activeNextFirstLevelItem?.let {
			// activeFirstLevelItem is set before the call, so expandSecondLevelPanel first runs a
			// non-animated collapse that resets views and clears it again.
			// activeNextFirstLevelItem is already null then, so no loop follows.
			this.activeFirstLevelItem = it
			this.activeNextFirstLevelItem = null
			this.expandSecondLevelPanel(it)
		}
	}


	// Called when second-level panel expanded.
	@AccessOnDependencyThread
	private fun onSecondLevelPanelExpanded()
	{
		// The lock is released before EXPANDED is published.
		this.secondLevelPanelAnimationLockHandle = this.secondLevelPanelAnimationLockHandle.close()
		this.setReadOnly(ActionPanel.PROP_SUB_PANEL_STATE, ActionPanel.PanelState.EXPANDED)
	}


    // Called when touch event received
	@AccessOnDependencyThread
    private fun onTouchEvent(source: EventSource, key: EventKey<MotionEventArgs>, e: MotionEventArgs)
    {
		// check state
		if (this.get(ActionPanel.PROP_SUB_PANEL_STATE) == ActionPanel.PanelState.COLLAPSING || this.get(ActionPanel.PROP_SUB_PANEL_STATE) == ActionPanel.PanelState.COLLAPSED)
			// Touches matter only while the sub-panel is expanding or expanded.
			return

        // collapse second-level panel
		when (e.action) {
			// Lifting or cancelling a touch on the activity closes the open group.
			MotionEvent.ACTION_UP,
			MotionEvent.ACTION_CANCEL -> this.collapseSecondLevelPanel()
		}

    }

	// Called when UI update needed.
	@AccessOnDependencyThread
	override fun onUpdateUI(updateFlags: Long)
	{
		// visibility
		if ((updateFlags and PrimaryActionPanelImpl.UI_UPDATE_FLAG_VISIBILITY) != 0L)
			// Flags not set here are left to super.
			this.updateVisibility()
		if ((updateFlags and PrimaryActionPanelImpl.UI_UPDATE_FLAG_SETTINGS_ENABILITY) != 0L)
			// The settings flag is handled separately from visibility.
			this.updateSettingsEnability()

		// call super
		super.onUpdateUI(updateFlags)
	}

	// Update enability of settings icon.
	@AccessOnDependencyThread
	private fun updateSettingsEnability()
	{
		this.settingsItemContainerView?.let {
			// Both conditions must hold: no disable handle outstanding and no video capture in
			// progress. Otherwise the icon is disabled and dimmed.
			if (this.get(SettingsIcon.PROP_IS_ENABLED) && !this.videoCaptureController.isCapturing) {
				it.isEnabled = true
				it.alpha = 1f
			}
			else
			{
				it.isEnabled = false
				it.alpha = PrimaryActionPanelImpl.FIRST_LEVEL_ITEM_DISABLED_ALPHA
			}
		}
	}


	// Update visibility.
	@AccessOnDependencyThread
	private fun updateVisibility()
	{
		// check state
		val containerView = this.containerView ?: return

		// animation
		if (this.photoCaptureController.isReviewing ||
			this.photoCaptureController.isCountDownStarted ||
			this.videoCaptureController.isReviewing() ||
			(this.isCapturingVideo && this.mediaType == MediaType.PHOTO))
		{
			// The panel hides during photo or video review, during a countdown, and while
			// capturing video in photo media type.
			this.hide(containerView)
		}
		else if (containerView.visibility != View.VISIBLE || !containerView.alpha.isCloseTo(1f, 0.01f))
			// Show is requested only when the panel is not already fully shown; an alpha within
			// 0.01 of 1 counts as shown. PROP_IS_VISIBLE then needs at least one first-level item,
			// a first-level container and a visible panel.
			this.show(containerView)

		// set read-only value
		this.setReadOnly(ActionPanel.PROP_IS_VISIBLE,
			this.firstLevelItems.isNotEmpty()
				&& this.firstLevelItemContainerView != null
				&& this.containerView?.visibility == View.VISIBLE)
	}

	// Update padding of icon according to its scale.
	@AccessOnDependencyThread
	private fun updateItemPadding(iconView: ImageView, scale: Float) {
		// Skipped when the scale is within 0.01 of 1 or either default size is unknown (0 or
		// less).
		if (abs(scale - 1.0f) <= 0.01f || this.defaultItemPadding <= 0 || this.defaultItemWidth <= 0) {
			return
		}
		// Padding blends the default padding toward half the item width as the scale shrinks. For
		// example, padding 12, width 48 and scale 0.5 give 12*0.5 + 24*0.5 = 18. width / 2 is
		// integer division, so width 49 also gives 24.
		val padding = (this.defaultItemPadding * scale + this.defaultItemWidth / 2 * (1 - scale)).roundToInt()
		iconView.setPadding(padding, padding ,padding, padding)
	}


	// Item view holder.
	inner class ItemViewHolder<TData>(item: ActionItem<out TData>, view: View) : AbstractActionPanel.ItemViewHolder<TData>(item, view)
	{
		/**
		 * Panel which holds the item view.
		 */
		val panel: PrimaryActionPanelImpl
			get() = this@PrimaryActionPanelImpl

		// Views.
		var backgroundView: View? = view.findViewById(R.id.background)
		/**
		 * Either view may be null; every use goes through a null-safe call.
		 */
		var iconView: ImageView? = view.findViewById(android.R.id.icon)

		// Initialize.
		init
		{
			// The item's viewId, when present, goes on both the root view and the icon.
			item.viewId?.let { view.id = it }
			this.iconView?.let {
				item.viewId?.let { id -> it.id = id }
				it.contentDescription = item.get(ActionItem.PROP_CONTENT_DESCRIPTION)
				// Only the icon gets the click listener, and clicks route to the outer panel's
				// onItemClick with this holder.
				it.setOnClickListener { this@PrimaryActionPanelImpl.onItemClick(item, this) }
			}
		}
	}
}
