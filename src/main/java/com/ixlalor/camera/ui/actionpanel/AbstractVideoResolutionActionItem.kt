/*
 * Builds a group of sub items from the ResolutionManager's supported video resolutions and keeps
 * the one matching the current video resolution selected. The constructor registers callbacks on
 * both resolution properties, and each schedules a dispatcher operation at RENDER priority. A
 * change to the list rebuilds the sub items through onPrepareSubItems and onSelectDefaultSubItem,
 * then requests a selection update. A change to the current resolution only reruns selection
 * through onSelectSubItem, which sets isSelected and invalidates the icon. items and defaultItem
 * read this class's own fields, not the base group's list. onRelease cancels pending operations
 * and removes both callbacks before the base release.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.resolution.videoResolution
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.ListChangeEventArgs

/**
 * Abstract group action item for video resolution.
 */
abstract class AbstractVideoResolutionActionItem<TData>
/**
 * Create [AbstractVideoResolutionActionItem].
 * @param onePlusCamera Owner [OnePlusCamera] instance.
 */
(onePlusCamera: OnePlusCamera)
    : AbstractActionItemGroup<TData>(null as TData)
{


    // Fields.
    protected val onePlusCamera: OnePlusCamera
    /**
     * Found on the camera at construction; construction throws if there is none.
     */
    @ThreadSafe
    protected val resolutionManager: ResolutionManager
    /**
     * Scheduled by the resolution callback and at the end of each rebuild; cancelled on release.
     */
    private val updateSubItemSelectionOperation: UniqueDispatcherOperation
    /**
     * Scheduled by the resolutions callback and once from init; cancelled on release.
     */
    private val updateSubItemsOperation: UniqueDispatcherOperation
    /**
     * Kept in a field so the same instance can be passed to removeCallback in onRelease.
     */
    private val videoResolutionChangedCB: PropertyChangedCallback<Resolution>

    private val videoResolutionsChangedCB: PropertyChangedCallback<List<Resolution>>

    // Private fields.
    private var defaultSubItem: ActionItem<out TData>? = null

    /**
     * Last applied selection, compared by identity to skip updates that change nothing.
     */
    private var selectedSubItem: ActionItem<out TData>? = null

    /**
     * Replaced as a whole on each rebuild; empty until the first scheduled rebuild runs.
     */
    private var subItems: List<ActionItem<out TData>> = emptyList()

    /**
     * Get video resolution.
     */
    @ThreadSafe
    protected val videoResolution: Resolution
        get() = resolutionManager.videoResolution

    /**
     * Get supported video resolutions.
     */
    @ThreadSafe
    protected val videoResolutions: List<Resolution>
        get() = resolutionManager[ResolutionManager.PROP_VIDEO_RESOLUTIONS]

    /**
     * Get default item.
     */
    @ThreadSafe
    final override val defaultItem: ActionItem<TData>?
        get() = this.defaultSubItem as ActionItem<TData>?

    /**
     * Get list of sub items.
     */
    @ThreadSafe
    final override val items: List<ActionItem<TData>>
        get() = this.subItems as List<ActionItem<TData>>

    /**
     * Load default icon for this action item.
     */
    @AccessOnDependencyThread
    final override fun loadIcon(flags: Int): Drawable? = onLoadIcon(videoResolution)

    /**
     * Called when release starts.
     */
    @AccessOnDependencyThread
    override fun onRelease() {
        // Cancelling pending work keeps rebuilds or reselection from running after release.
        updateSubItemsOperation.cancel()
        updateSubItemSelectionOperation.cancel()
        // Removing the callbacks stops new operations from being scheduled.
        resolutionManager.removeCallback(ResolutionManager.PROP_VIDEO_RESOLUTION, videoResolutionChangedCB)
        resolutionManager.removeCallback(ResolutionManager.PROP_VIDEO_RESOLUTIONS, videoResolutionsChangedCB)
        super.onRelease()
    }

    /**
     * Called when updating state of sub items.
     */
    @AccessOnDependencyThread
    private fun updateSubItemSelection() {
        // With no sub items the subclass hook is not called and the selection becomes null.
        var selectedSubItem: ActionItem<out TData>? = if (this.subItems.isNotEmpty()) this.onSelectSubItem(this.videoResolution, this.subItems) else null
        // If the resolution changes but onSelectSubItem returns the same item, no flags change and
        // no event is raised.
        if (this.selectedSubItem === selectedSubItem) {
            return
        }
        this.selectedSubItem = selectedSubItem
        // Only the chosen item ends up selected; a null choice clears every flag.
        for (item in this.subItems) {
            item.isSelected = item === selectedSubItem
        }
        // The group icon comes from the current video resolution, so a new selection invalidates
        // it.
        raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
    }

    /**
     * Called to update sub items.
     */
    @AccessOnDependencyThread
    private fun updateSubItems() {
        // Old items are released first, then one removing event covers the range 0 to their count.
        if (subItems.isNotEmpty()) {
            for (item in this.subItems) {
                item.release()
            }
            this.raise(ActionItemGroup.EVENT_ITEM_REMOVING, ListChangeEventArgs.obtain(0, this.subItems.size))
            this.subItems = emptyList()
        }
        this.subItems = this.onPrepareSubItems(this.videoResolutions)
        // An empty list gives a null default without calling the subclass.
        this.defaultSubItem = if (this.subItems.isNotEmpty()) this.onSelectDefaultSubItem(this.subItems) else null
        if (this.subItems.isNotEmpty()) {
            // An added event is raised only when the new list has items.
            this.raise(ActionItemGroup.EVENT_ITEM_ADDED, ListChangeEventArgs.obtain(0, this.subItems.size))
        }
        // The stored selection still points at an old item, so any non-null choice from the new
        // list counts as a change and is reapplied.
        this.updateSubItemSelectionOperation.invoke()
    }

    /**
     * Called to load icon for this action item.
     * @param videoResolution Current video resolution.
     * @return Icon.
     */
    @AccessOnDependencyThread
    protected abstract fun onLoadIcon(videoResolution: Resolution): Drawable?

    /**
     * Called to prepare menu item for sub items.
     * @param videoResolutions List of supported video resolution.
     * @return Sub items.
     */
    @AccessOnDependencyThread
    protected abstract fun onPrepareSubItems(videoResolutions: List<Resolution>): List<ActionItem<TData>>

    /**
     * Called to select default sub item.
     */
    @AccessOnDependencyThread
    protected abstract fun onSelectDefaultSubItem(subItems: List<ActionItem<out TData>>): ActionItem<out TData>?

    /**
     * Called to select sub item corresponding to given video resolution.
     * @param videoResolution Video resolution.
     * @return Selected sub action item.
     */
    @AccessOnDependencyThread
    protected abstract fun onSelectSubItem(videoResolution: Resolution, subItems: List<ActionItem<out TData>>): ActionItem<out TData>?

    init {
        // Runs after the field declarations, so every value field gets its value here.
        this.onePlusCamera = onePlusCamera
        this.resolutionManager = onePlusCamera.findComponent<ResolutionManager>(ResolutionManager::class.java)
                ?: throw RuntimeException("No ResolutionManager")
        // Bound method references tie each operation to this instance.
        this.updateSubItemsOperation = UniqueDispatcherOperation(onePlusCamera, this::updateSubItems)
        this.updateSubItemSelectionOperation = UniqueDispatcherOperation(onePlusCamera, this::updateSubItemSelection)
        this.videoResolutionChangedCB = object : PropertyChangedCallback<Resolution> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Resolution>, args: PropertyChangeEventArgs<Resolution>) {
                // A new current resolution only needs the selection updated, not a rebuild.
                updateSubItemSelectionOperation.schedule(DispatcherPriority.RENDER)
            }
        }
        this.videoResolutionsChangedCB = object : PropertyChangedCallback<List<Resolution>> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<Resolution>>, args: PropertyChangeEventArgs<List<Resolution>>) {
                // A new list of supported resolutions means the sub items must be rebuilt.
                updateSubItemsOperation.schedule(DispatcherPriority.RENDER)
            }
        }
        this.resolutionManager.addCallback(ResolutionManager.PROP_VIDEO_RESOLUTION, this.videoResolutionChangedCB)
        this.resolutionManager.addCallback(ResolutionManager.PROP_VIDEO_RESOLUTIONS, this.videoResolutionsChangedCB)
        // The first build is scheduled, not called directly, so the subclass hooks run from the
        // dispatcher and not during this constructor.
        this.updateSubItemsOperation.schedule(DispatcherPriority.RENDER)
    }
}
