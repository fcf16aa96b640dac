package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable
import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.isCountDownStarted
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.RawPictureCamera
import com.ixlalor.camera.ui.ManualCaptureControlPanel
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItemGroup
import com.ixlalor.camera.widget.HistogramView
import com.ixlalor.camera.widget.LevelView
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.SizeComparator
import kotlin.math.roundToInt

/**
 * Capture mode for manual pro mode.
 */
class ManualCaptureMode private constructor (cameraActivity:CameraActivity):
	AbstractPhotoCaptureMode(cameraActivity), BuiltInCaptureMode
{
	/**
	 * Custom settings key.
	 */
	enum class CustomSettingsKey
	{
		/**
		 * Default.
		 */
		DEFAULT,
		/**
		 * Settings 1.
		 */
		SETTINGS_1,
		/**
		 * Settings 2.
		 */
		SETTINGS_2
	}


	// Picture format action item.
	private inner class PictureFormatActionItem : SimpleActionItemGroup<PictureFormat>(onePlusCamera.context, null, R.id.manual_picture_format_action_item_group){

		// Sub action item.
		private inner class SubItem(val subPictureFormat: PictureFormat): SimpleActionItem<PictureFormat>(onePlusCamera.context, subPictureFormat, null){
			// Get view ID.
			override fun getViewId(): Int? = when(subPictureFormat){
				PictureFormat.JPEG -> R.id.manual_picture_format_action_item_jpg
				PictureFormat.JPEG_FULL_SIZE -> R.id.manual_picture_format_action_item_jpg_full_size
				PictureFormat.RAW -> R.id.manual_picture_format_action_item_raw
			}

			override fun loadIcon(flags: Int): Drawable {
				// megapixels of the largest full size picture
				val megaPixels = fullPictureSizeCamera?.supportedPictureSizes?.maxWith(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1E06f).roundToInt() }
				var drawable:Drawable? = when (megaPixels) {
					64 -> onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_full_size_jpg_64mp)
					48 -> onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_full_size_jpg)
					else -> onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_full_size_jpg)
				}
				// The megapixel choice above only survives for JPEG_FULL_SIZE; the other formats
				// replace it with their own icon.
				when(subPictureFormat){
					PictureFormat.JPEG -> drawable = onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_jpg)
					PictureFormat.JPEG_FULL_SIZE ->{}
					PictureFormat.RAW -> drawable = onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_raw)
				}
				// getDrawable can return null, so an empty drawable keeps the return type
				// non-null.
				return drawable ?: EmptyDrawable()
			}
		}


		// Callbacks
		private val pictureFormatChangedCallback = PropertyChangedCallback<PictureFormat> { _, _, _ ->
			updateSelectionOperation.schedule()
		}


		// Operations
		val updateIconResourceOperation = UniqueDispatcherOperation(onePlusCamera,
			{ updateIconResource() })
		val updateSelectionOperation = UniqueDispatcherOperation(onePlusCamera,
			{ updateSelection() })


		// Variables
		@ThreadSafe
		override val defaultItem: ActionItem<PictureFormat>


		// Constructor
		init{
			// Selection follows PROP_PICTURE_FORMAT; the callback is removed again in onRelease so
			// this item does not outlive the mode's listener list.
			this@ManualCaptureMode.addCallback(PROP_PICTURE_FORMAT, pictureFormatChangedCallback)

			// add sub items
			this.defaultItem = SubItem(PictureFormat.JPEG)
			// JPEG is always added and is the default item, so the group has at least one entry
			// even when neither full size nor RAW camera exists.
			this.addItem(this.defaultItem)
			// Full size and RAW entries are offered only when the matching camera is present, so a
			// selected format without its camera has no sub item to mark.
			if (fullPictureSizeCamera != null)
				this.addItem(SubItem(PictureFormat.JPEG_FULL_SIZE))
			else
				Log.w(TAG, "init() - No full size picture camera")
			if (rawPictureCamera != null)
				addItem(SubItem(PictureFormat.RAW))
			else
				Log.w(TAG, "init() - No RAW picture camera")
			// Both updates are scheduled rather than run here, and UniqueDispatcherOperation
			// coalesces repeated schedules into one run.
			this.updateIconResourceOperation.schedule()
			updateSelectionOperation.schedule()
			this.setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, this@ManualCaptureMode.getString(R.string.content_description_picture_format))
			this.setReadOnly(ActionItem.PROP_DISPLAY_NAME, this@ManualCaptureMode.getString(R.string.content_description_picture_format))
			this.setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
		}


		@AccessOnDependencyThread
		private fun getIconResourceId(pictureFormat: PictureFormat, unselected:Boolean = false): Int {
			// Passing unselected picks the plain icon, otherwise the enabled variant; only a 64 MP
			// sensor gets the 64 MP full size icons.
			return when (pictureFormat) {
				PictureFormat.JPEG -> if(unselected) R.drawable.icon_manual_jpg else R.drawable.icon_manual_jpg_enabled
				PictureFormat.JPEG_FULL_SIZE -> {
					// megapixels of the largest full size picture
					val megaPixels = this@ManualCaptureMode.fullPictureSizeCamera?.supportedPictureSizes?.maxWith(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1E06f).roundToInt() }
					if(unselected)
						(if (megaPixels == 64) R.drawable.icon_manual_full_size_jpg_64mp else R.drawable.icon_manual_full_size_jpg)
					else
						(if (megaPixels == 64) R.drawable.icon_manual_full_size_jpg_64mp_enabled else R.drawable.icon_manual_full_size_jpg_enabled)
				}
				PictureFormat.RAW ->if(unselected) R.drawable.icon_manual_raw else R.drawable.icon_manual_raw_enabled
			}
		}


		// Called when releasing action item.
		@AccessOnDependencyThread
		override fun onRelease() {
			// The base class releases first, then the property callback is detached from the outer
			// mode.
			super.onRelease()
			this@ManualCaptureMode.removeCallback(PROP_PICTURE_FORMAT, this.pictureFormatChangedCallback)
		}


		// Update icon resource according to current picture format.
		@AccessOnDependencyThread
		private fun updateIconResource(){
			// The group icon always uses the unselected variant of the current format.
			this.setIconResourceId(this.getIconResourceId(this@ManualCaptureMode.pictureFormat,true))
		}


		// Update selection of sub items.
		@AccessOnDependencyThread
		private fun updateSelection(){
			val currentFormat = this@ManualCaptureMode.pictureFormat
			// Exactly the sub item whose data equals the current format is selected; all others
			// are cleared, including when no item matches.
			for (subActionItem in this.items) {
				subActionItem.set(ActionItem.PROP_IS_SELECTED, currentFormat == subActionItem.data)
			}
			// notify action panel to update icon
			raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
		}
	}




	companion object {
		/**
		 * Property of current custom settings key.
		 */
		val PROP_CUSTOM_SETTINGS_KEY: PropertyKey<CustomSettingsKey> = PropertyKey("CustomSettingsKey", CustomSettingsKey::class.java, ManualCaptureMode::class.java, CustomSettingsKey.DEFAULT)
		/**
		 * Property to check whether knob is visible or not.
		 */
		val PROP_IS_KNOB_VISIBLE: PropertyKey<Boolean> = PropertyKey("IsKnobVisible", Boolean::class.javaObjectType, ManualCaptureMode::class.java, false)
		/**
		 * Property of current picture format.
		 */
		val PROP_PICTURE_FORMAT: PropertyKey<PictureFormat> = PropertyKey("PictureFormat", PictureFormat::class.java, ManualCaptureMode::class.java, PictureFormat.JPEG)
	}


	/**
	 * Builder of [ManualCaptureMode].
	 */
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, ManualCaptureMode::class.java) {
		/**
		 * No manual mode is created in service mode; callers must handle a null component.
		 */
		override fun create(cameraActivity: CameraActivity): Component? {
			if (isServiceMode(cameraActivity))
				return null
			return ManualCaptureMode(cameraActivity)
		}
	}


	// Private variables
	private val cameraActivity = cameraActivity
	// These views are nullable and updateVisibility skips any that are not set.
	private var manualCaptureControlPanel: ManualCaptureControlPanel? = null
	private var histogramView: HistogramView? = null
	private var levelView: LevelView? = null
	// Histogram and level view stay hidden until their margins are updated, even if enabled in
	// settings, so they never show at a stale position.
	private var isHistogramMarginsUpdated = false
	private var isLevelviewMarginsUpdated = false
	// Root view of save custom settings button.

	var saveCustomSettingsButtonContainer:View? = null
	// Null when the device lacks this camera; decides whether the JPEG_FULL_SIZE item is added and
	// which full size icon is used.
	private var fullPictureSizeCamera: FullPictureSizeCamera? = null
	private var rawPictureCamera: RawPictureCamera? = null


	@AccessOnDependencyThread
	override fun onPrepareVideoCaptureErrorCallback(): PropertyChangedCallback<VideoCaptureController.CaptureError>? = null


	@AccessOnDependencyThread
	override fun onSelectFlashDisableMessage(flashDisableReason: AbstractCaptureMode.FlashDisableReason?): String? = null


	@AccessOnDependencyThread
	private fun updateVisibility(){
		// Controls show only while the mode is entered and no count down is running; otherwise
		// everything is hidden regardless of settings.
		if(isEntered && !isCountDownStarted(photoCaptureController)){
			this.manualCaptureControlPanel?.show(1)
			this.histogramView?.setVisibility(if(this.settings.getBoolean("IsHistogramEnabled") && isHistogramMarginsUpdated) View.VISIBLE
				else View.GONE)
			this.levelView?.setVisibility(if(this.settings.getBoolean("IsHorizontalReferenceLineEnabled") && isLevelviewMarginsUpdated) View.VISIBLE else View.GONE)
			// The save button appears only for SETTINGS_1 or SETTINGS_2, since DEFAULT is not a
			// saved slot.
			this.saveCustomSettingsButtonContainer?.visibility = if (customSettingsKey != CustomSettingsKey.DEFAULT) View.VISIBLE else View.GONE
		} else{
			this.manualCaptureControlPanel?.hide()
			this.histogramView?.visibility = View.GONE
			this.levelView?.visibility = View.GONE
			this.saveCustomSettingsButtonContainer?.visibility = View.GONE
		}
	}

}
