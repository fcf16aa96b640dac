/*
 * Builds an action-panel group that offers the resolutions of one media type as child items and
 * shows the current resolution as its own icon. The constructor looks up a ResolutionManager
 * asynchronously; once it is found, callbacks on the resolution list and on the selected
 * resolution schedule deferred updates. updateSubItems rebuilds the children, then runs
 * updateSelection directly, which marks the selected child and schedules updateEnablingState.
 * Shared state (manager, sub-item map, last selection, default item) is only touched by these
 * methods, the release path and the constructor, and onRelease undoes the callback registrations.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.HandlerObject
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isReleased
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.ComponentUtils
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.getBuiltInDrawable
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.resolution.photoResolution
import com.ixlalor.camera.resolution.videoResolution
import com.ixlalor.camera.resolution.selectMediaResolutionListPropertyKey
import com.ixlalor.camera.resolution.selectMediaResolutionPropertyKey
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.AspectRatio

/**
 * Implementation of [ActionItem] as parent item for resolutions.
 */
internal class ResolutionActionItem(private val onePlusCamera:OnePlusCamera, private val mediaType:MediaType) : AbstractActionItemGroup<Resolution>(null) {

    /**
     * Sub [ActionItem] for [Resolution].
     */
    private inner class SubItem(resolution:Resolution) : AbstractActionItem<Resolution>(resolution) {

        /**
         * Video children get the same read-only icon scale as the video group, so parent and
         * children are drawn at matching size.
         */
        init {
            // setup properties
            if (mediaType == MediaType.VIDEO)
                setReadOnly(ActionItem.PROP_ICON_SCALE, VIDEO_ICON_SCALE)
        }

        /**
         * A child with no data falls back to an EmptyDrawable instead of failing.
         */
        override fun loadIcon(flags:Int): Drawable =
            data?.let { loadSubIcon(it, flags) } ?: EmptyDrawable()
    }


    // Private constants
    companion object {
        /**
         * Applied as the read-only icon scale to the video group and to every video child; photo
         * items never set it.
         */
        private const val VIDEO_ICON_SCALE = 1.2222222f
    }


    // Private fields
    private val captureStateChangedCB = PropertyChangedCallback<VideoCaptureController.CaptureState> { _, _, _ -> this.updateEnablingStateOperation.schedule() }
    /**
     * Recomputed on each updateSubItems run; only photo groups get a value, so a video group
     * always reports null.
     */
    private var _defaultItem:ActionItem<Resolution>? = null
    /**
     * Each callback ignores its arguments and only schedules the matching update, so bursts of
     * changes are handled in the deferred operation.
     */
    private val resolutionChangedCB = PropertyChangedCallback<Resolution?> { _, _, _ -> this.updateSelectionOperation.schedule() }
    private val resolutionListChangedCB = PropertyChangedCallback<List<Resolution>> { _, _, _ -> this.updateSubItemsOperation.schedule() }
    /**
     * Stays null until the component search succeeds, and every update method and loadIcon returns
     * early while it is null.
     */
    private var resolutionManager:ResolutionManager? = null
    /**
     * Last selection pushed to the children, used to skip repeated work; updateSubItems resets it
     * to null to force a fresh pass.
     */
    private var selectedResolution:Resolution? = null
    /**
     * Keyed by the Resolution value itself, so lookups and removals depend on Resolution equality
     * and hashing.
     */
    private val subItems = HashMap<Resolution, SubItem>()
    private val updateSelectionOperation = UniqueDispatcherOperation(onePlusCamera, this::updateSelection)
    private val updateSubItemsOperation = UniqueDispatcherOperation(onePlusCamera, this::updateSubItems)
    /**
     * Each operation wraps one update method so callbacks can defer it with schedule() and
     * onRelease can cancel it; enabling requires more than one child and no running video capture,
     * e.g. a list with a single resolution leaves the group disabled.
     */
    private val updateEnablingStateOperation = UniqueDispatcherOperation(onePlusCamera, this::updateEnablingState)


    // Constructor
    init {
        // find resolution manager
        ComponentUtils.findComponent(onePlusCamera, ResolutionManager::class.java, onePlusCamera as? HandlerObject, object : ComponentSearchCallback<ResolutionManager> {
            // The search may complete after this item was released, so the released check must
            // come before anything is registered.
            override fun onComponentFound(manager:ResolutionManager) {
                // check state
                if (isReleased)
                    return

                // setup properties
                this@ResolutionActionItem.resolutionManager = manager

                // add listener
                selectMediaResolutionListPropertyKey(manager, mediaType)?.let { listKey ->
                    manager.addCallback(listKey, resolutionListChangedCB)
                    // The selection callback is only added when the list key exists too, and the
                    // first sub-item update is only scheduled when both keys resolve.
                    selectMediaResolutionPropertyKey(manager, mediaType)?.let { key ->
                        manager.addCallback(key, resolutionChangedCB)

                        // update items
                        updateSubItemsOperation.schedule()
                    }
                }
            }
        })
        // Only the video branch watches the capture state; a photo group re-evaluates its enabling
        // state only through updateSelection.
        when (mediaType) {
            // video
            MediaType.VIDEO -> {
                // setup read-only properties
                setReadOnly(ActionItem.PROP_ICON_SCALE, VIDEO_ICON_SCALE)
                // watch capture state
                onePlusCamera.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, captureStateChangedCB)
                // Runs before any children exist, so the first result is disabled (size 0) until
                // the list arrives.
                updateEnablingStateOperation.schedule()
                // setup descriptions
                onePlusCamera.context.getBuiltInResourceId("string", "content_description_resolution")?.let {id ->
                    val contentDescription = onePlusCamera.context.getString(id)
                    // The same string serves as both content description and display name; if the
                    // resource id is not found, neither property is set.
                    setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, contentDescription)
                    setReadOnly(ActionItem.PROP_DISPLAY_NAME, contentDescription)
                }
            }
            // photo
            else ->
                onePlusCamera.context.getBuiltInResourceId("string", "settings_photo_aspect_ratio")?.let {id ->
                    val contentDescription = onePlusCamera.context.getString(id)
                    setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, contentDescription)
                    setReadOnly(ActionItem.PROP_DISPLAY_NAME, contentDescription)
                }
            }
    }


    // Get default item.
    @ThreadSafe
    override val defaultItem:ActionItem<Resolution>?
        get() = _defaultItem


    // Load icon.
    @AccessOnDependencyThread
    override fun loadIcon(flags:Int):Drawable {
        // Before the manager is found the group shows an empty icon.
        val manager = this.resolutionManager ?: return EmptyDrawable()
        // Reads the selection straight from the manager rather than the cached selectedResolution,
        // and always asks for the selectable variant.
        return when (mediaType) {
            MediaType.PHOTO -> manager.photoResolution
            MediaType.VIDEO -> manager.videoResolution
            else -> null
        }?.let { loadIcon(it, true) } ?: EmptyDrawable()
    }


    // Load icon for given resolution.
    @AccessOnDependencyThread
    private fun loadIcon(resolution:Resolution, selectable:Boolean):Drawable =
        when(mediaType) {
            // Only 4:3 and 1:1 have their own icons; every other aspect ratio uses the full-screen
            // icon.
            MediaType.PHOTO -> when(resolution.aspectRatio) {
                    AspectRatio.RATIO_4x3 -> onePlusCamera.context.getBuiltInDrawable(if(selectable) "icon_photo_4x3" else "icon_photo_4x3_enabled")
                    AspectRatio.RATIO_1x1 -> onePlusCamera.context.getBuiltInDrawable(if(selectable) "icon_photo_1x1" else "icon_photo_1x1_enabled")
                    else -> onePlusCamera.context.getBuiltInDrawable(if(selectable) "icon_photo_full_screen" else "icon_photo_full_screen_enabled")
            }
            // Video icons are matched by height and capture rate; heights other than 2160, 1080
            // and 720, or rates without a match, end in null and become an EmptyDrawable.
            MediaType.VIDEO -> when(resolution.height) {
                // 2160P
                2160 -> when {
                    !resolution.hasCaptureRate -> onePlusCamera.context.getBuiltInDrawable(if(selectable) "icon_video_4k" else "icon_video_4k_enabled")
                    // Rates match within 0.1, e.g. 59.94 gives |59.94 - 60| = 0.06 and selects the
                    // 60 fps icon, while 30 gives 30 and falls through to null.
                    Math.abs(resolution.captureRate - 60) <= 0.1 -> onePlusCamera.context.getBuiltInDrawable(if(selectable) "icon_video_4k_60fps" else "icon_video_4k_60fps_enabled")
                    else -> null
                }
                // 1080P
                1080 -> when {
                    !resolution.hasCaptureRate -> onePlusCamera.context.getBuiltInDrawable(if(selectable) "icon_video_1080p" else "icon_video_1080p_enabled")
                    Math.abs(resolution.captureRate - 60) <= 0.1 -> onePlusCamera.context.getBuiltInDrawable(if(selectable) "icon_video_1080p_60fps" else "icon_video_1080p_60fps_enabled")
                    Math.abs(resolution.captureRate - 240) <= 0.1 -> onePlusCamera.context.getBuiltInDrawable(if(selectable) "icon_video_1080p_240fps" else "icon_video_1080p_240fps_enabled")
                    else -> null
                }
                // 720P
                720 -> when {
                    !resolution.hasCaptureRate -> onePlusCamera.context.getBuiltInDrawable(if(selectable) "icon_video_720p" else "icon_video_720p_enabled")
                    Math.abs(resolution.captureRate - 480) <= 0.1 -> onePlusCamera.context.getBuiltInDrawable(if(selectable) "icon_video_720p_480fps" else "icon_video_720p_480fps_enabled")
                    Math.abs(resolution.captureRate - 960) <= 0.1 -> onePlusCamera.context.getBuiltInDrawable(if(selectable) "icon_video_720p_960fps" else "icon_video_720p_960fps_enabled")
                    else -> null
                }
                else -> null
            }
            else -> null
        } ?: EmptyDrawable()


    // Load sub-icon.
    @AccessOnDependencyThread
    private fun loadSubIcon(resolution:Resolution, flags:Int) : Drawable =
        run {
            // Resolves a resource name first, then its drawable id, then the drawable; a null at
            // any stage yields an EmptyDrawable.
            when (mediaType) {
                // photo resolution
                MediaType.PHOTO ->
                    when (resolution.aspectRatio) {
                        // Bit 0 of flags picks the variant: flags 2 gives 2 and 1 = 0, the
                        // no-background name, while flags 3 gives 1, the name with background.
                        AspectRatio.RATIO_4x3 -> if ((flags and 1) == 0)
                            "icon_sub_panel_photo_aspect_ratio_4x3_no_background"
                        else
                            "icon_sub_panel_photo_aspect_ratio_4x3"
                        AspectRatio.RATIO_1x1 -> if ((flags and 1) == 0)
                            "icon_sub_panel_photo_aspect_ratio_1x1_no_background"
                        else
                            "icon_sub_panel_photo_aspect_ratio_1x1"
                        else -> if ((flags and 1) == 0)
                            "icon_sub_panel_photo_aspect_full_no_background"
                        else
                            "icon_sub_panel_photo_aspect_full"
                    }
                // Only 1080 and 720 heights produce sub-icons here; a 2160 video child always gets
                // an EmptyDrawable.
                MediaType.VIDEO -> when (resolution.height) {
                    // 1080p
                    1080 -> when {
                        // A 1080 resolution without a capture rate uses the same names as the 240
                        // fps case.
                        !resolution.hasCaptureRate -> if ((flags and 1) == 0)
                            "icon_sub_panel_video_resolution_1080p_240fps_no_background"
                        else
                            "icon_sub_panel_video_resolution_1080p_240fps"
                        // A 1080 child at about 60 fps gets no name and therefore an empty icon.
                        Math.abs(resolution.captureRate - 60) <= 0.1 -> null
                        Math.abs(resolution.captureRate - 240) <= 0.1 -> if ((flags and 1) == 0)
                            "icon_sub_panel_video_resolution_1080p_240fps_no_background"
                        else
                            "icon_sub_panel_video_resolution_1080p_240fps"
                        else -> null
                    }
                    // 720p
                    720 -> when {
                        // A 720 resolution without a capture rate shares the 480 fps names.
                        !resolution.hasCaptureRate -> if ((flags and 1) == 0)
                            "icon_sub_panel_video_resolution_720p_480fps_no_background"
                        else
                            "icon_sub_panel_video_resolution_720p_480fps"
                        Math.abs(resolution.captureRate - 480) <= 0.1 -> if ((flags and 1) == 0)
                            "icon_sub_panel_video_resolution_720p_480fps_no_background"
                        else
                            "icon_sub_panel_video_resolution_720p_480fps"
                        // A 720 child at about 960 fps also resolves to no name and an empty icon.
                        Math.abs(resolution.captureRate - 960) <= 0.1 -> null
                        else -> null
                    }
                    else -> null
                }
                else -> null
            }
        }?.let { onePlusCamera.context.getBuiltInResourceId("drawable", it) }
                ?.let { onePlusCamera.context.getDrawable(it) }
                ?: EmptyDrawable()


    // Called when releasing.
    @AccessOnDependencyThread
    override fun onRelease() {
        // clear properties
        resolutionManager?.let { manager ->
            selectMediaResolutionListPropertyKey(manager, mediaType)?.let { listKey ->
                manager.removeCallback(listKey, resolutionListChangedCB)
                // Removal is nested the same way as registration, so the selection callback is
                // only removed when the list key resolves.
                selectMediaResolutionPropertyKey(manager, mediaType)?.let { key ->
                    manager.removeCallback(key, resolutionChangedCB)
                }
            }
        }

        // un-watch capture state
        onePlusCamera.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, captureStateChangedCB)

        // cancel operation
        updateSelectionOperation.cancel()
        updateSubItemsOperation.cancel()

        // call super
        super.onRelease()
    }


    // Update selection.
    @AccessOnDependencyThread
    private fun updateSelection() {
        // get manager and key
        val manager = this.resolutionManager ?: return
        // Without a selection key there is nothing to compare, so the children keep their current
        // selected state.
        val key = selectMediaResolutionPropertyKey(manager, mediaType) ?: return

        // check state
        val selectedResolution = manager.get(key)
        // Skips the pass when nothing changed; a null-to-null case also returns here.
        if (this.selectedResolution == selectedResolution)
            return
        this.selectedResolution = selectedResolution

        // update sub-items
        subItems.values.forEach {
            // Each child is set, so at most one child (the one equal to the selection) is marked
            // and a null selection clears them all.
            it.set(ActionItem.PROP_IS_SELECTED, selectedResolution == it.data)
        }

        // update enabling state
        updateEnablingStateOperation.schedule()

        // raise event
        raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
    }


    // Update sub-items.
    @AccessOnDependencyThread
    private fun updateSubItems() {
        // get manager and key
        val manager = this.resolutionManager ?: return
        // Stops without touching the children when no list key exists for this media type.
        val key = selectMediaResolutionListPropertyKey(manager, mediaType) ?: return
        val resolutions = manager.get(key)

        // remove non-existing items
        subItems.values.toTypedArray().forEach {
            val resolution = it.data
            // Children with null data are never removed by this pass.
            if (resolution != null && !resolutions.contains(resolution)) {
                // The child is detached from the group and dropped from the map before it is
                // released.
                removeItem(it)
                subItems.remove(resolution)
                it.release()
            }
        }

        // add new items
        for (i in 0 until resolutions.size) {
            // New children go in at their index in the manager's list, e.g. for [A, B, C] with A
            // and C already present, B is added at index 1; existing children are not moved.
            val resolution = resolutions[i]
            if (!subItems.containsKey(resolution)) {
                val subItem = SubItem(resolution)
                subItems[resolution] = subItem
                addItem(i, subItem)
            }
        }

        // reset selection
        selectedResolution = null
        // The pending selection update is cancelled and run at once so the new children are marked
        // within this same pass.
        updateSelectionOperation.cancel()
        updateSelection()

        // update default items
        _defaultItem = null
        if (mediaType == MediaType.PHOTO)
            // Picks the first 4:3 child in group order, or leaves null when the list has none.
            _defaultItem = items.firstOrNull { it.data?.aspectRatio == AspectRatio.RATIO_4x3 }
    }


    // Update enabling state.
    @AccessOnDependencyThread
    private fun updateEnablingState() {
        // update enabling state
        isEnabled = subItems.size > 1 && !onePlusCamera.videoCaptureController.isCapturing
    }
}
