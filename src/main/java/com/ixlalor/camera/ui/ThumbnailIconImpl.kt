/*
 * Shows a small image of the latest saved media at the bottom-start corner of the activity's
 * content view, and opens that media in a viewer when tapped. onInitialize finds the FileManager
 * and subscribes to its latest-media property. Each change stores the media info, decodes a
 * thumbnail on a worker thread and posts the bitmap back to the dispatcher. The bitmap and the
 * visibility are then applied in onUpdateUI. Callers can hide or disable the icon through handles
 * kept in two lists. The view exists only after onCaptureUILayoutReady, and until then onUpdateUI
 * leaves the icon alone.
 */
package com.ixlalor.camera.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.media.MediaInfo
import com.ixlalor.threading.DispatcherPriority

/**
 * Implementation of [ThumbnailIcon]: shows the thumbnail of the latest media saved by
 * [FileManager] beside the capture bar, and opens that media when clicked.
 */
class ThumbnailIconImpl private constructor(cameraActivity: CameraActivity)
    : CameraActivityComponent("Thumbnail icon", cameraActivity), ThumbnailIcon {

    /**
     * Builder of [ThumbnailIconImpl].
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, ThumbnailIconImpl::class) {
        /**
         * Create thumbnail icon for given camera activity.
         */
        override fun create(cameraActivity: CameraActivity): Component = ThumbnailIconImpl(cameraActivity)
    }


    // Constants.
    private companion object {
        // Flags of UI update.
        const val UI_UPDATE_FLAG_ICON = 1L shl 10
        /**
         * The flags use distinct bits (1024 and 2048), so they can be OR-ed together and each one
         * tested on its own in onUpdateUI.
         */
        const val UI_UPDATE_FLAG_VISIBILITY = 1L shl 11
    }


    // Private fields.
    private val disablingHandles = ArrayList<Handle>()
    /**
     * Stays null until the findComponent callback runs, which is why onRelease uses a safe call.
     */
    private var fileManager: FileManager? = null
    /**
     * While this list holds any handle, the icon is INVISIBLE. disablingHandles likewise disables
     * the view and makes clicks return early.
     */
    private val hidingHandles = ArrayList<Handle>()
    private var iconView: ImageView? = null
    /**
     * Handling is posted to the dispatcher instead of running in the caller's context, so the
     * media properties are only changed from there.
     */
    private val latestMediaInfoChangedCallback = PropertyChangedCallback<MediaInfo?> { _, _, e ->
        this.dispatcher.post { this.onLatestMediaInfoChanged(e.newValue) }
    }


    // Handle which keeps a state while it is in the given list.
    private inner class ListHandle(name: String, private val list: MutableList<Handle>) : Handle(name) {
        override fun onClose(flags: Int) {
            // remove returns true only the first time, so closing the same handle again does not
            // schedule another update.
            if (this.list.remove(this))
                this@ThumbnailIconImpl.scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY)
        }
    }


    // Disable touch handling.
    @AccessOnDependencyThread
    override fun disable(flags: Int): Handle {
        this.verifyAccess()
        // The handle is added before the update is scheduled, so onUpdateUI counts it. For
        // example, with two disable handles open, closing one leaves the icon disabled.
        return ListHandle("DisableThumbnailIcon", this.disablingHandles).also {
            this.disablingHandles.add(it)
            this.scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY)
        }
    }


    // Hide icon.
    @AccessOnDependencyThread
    override fun hide(flags: Int): Handle {
        this.verifyAccess()
        return ListHandle("HideThumbnailIcon", this.hidingHandles).also {
            this.hidingHandles.add(it)
            this.scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY)
        }
    }


    // Called when capture UI layout is ready.
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()
        val context = this.cameraActivity
        // Without a content view, iconView stays null, and later UI updates only reach super.
        val content = context.findViewById<ViewGroup>(android.R.id.content) ?: run {
            Log.e(TAG, "onCaptureUILayoutReady() - No content view")
            return
        }
        val barSize = this.obtainStyledDimensionPixels(R.attr.captureBarSize)
        // For a bar of 200 px, the icon is 100 px with a 50 px start margin and a 50 px bottom
        // margin, which centres it vertically within the bar height.
        val iconSize = barSize / 2
        val iconView = ImageView(context).apply {
            id = R.id.thumbnail_icon
            scaleType = ImageView.ScaleType.CENTER_CROP
            setOnClickListener { this@ThumbnailIconImpl.onIconClicked() }
        }
        content.addView(iconView, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.BOTTOM or Gravity.START).apply {
            marginStart = iconSize / 2
            bottomMargin = (barSize - iconSize) / 2
        })
        this.iconView = iconView
        this.addAutoRotateView(iconView)
        // Both flags are set because a thumbnail or handles may already exist from before the view
        // was created.
        this.scheduleUpdateUI(UI_UPDATE_FLAG_ICON or UI_UPDATE_FLAG_VISIBILITY)
    }


    // Called when initializing.
    override fun onInitialize() {
        super.onInitialize()
        // After registering, the current value is read at once, so media saved before the
        // subscription is still shown.
        this.onePlusCamera.application.findComponent(DispatcherPriority.DEFAULT, FileManager::class.java) { fileManager ->
            this.fileManager = fileManager
            fileManager.addCallback(FileManager.PROP_LATEST_MEDIA_INFO, this.latestMediaInfoChangedCallback)
            this.onLatestMediaInfoChanged(fileManager[FileManager.PROP_LATEST_MEDIA_INFO])
        }
    }


    // Called when releasing.
    override fun onRelease() {
        this.fileManager?.removeCallback(FileManager.PROP_LATEST_MEDIA_INFO, this.latestMediaInfoChangedCallback)
        super.onRelease()
    }


    // Open latest media.
    private fun onIconClicked() {
        // Checked here as well as through isEnabled, so a disabled icon never launches a viewer.
        if (this.disablingHandles.isNotEmpty())
            return
        val mediaInfo = this.get(ThumbnailIcon.PROP_MEDIA_INFO) ?: return
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(mediaInfo.contentUri, mediaInfo.mimeType)
            // Lets the viewing app read the content URI without holding its own storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            this.cameraActivity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Log.e(TAG, "onIconClicked() - No activity to view ${mediaInfo.contentUri}", ex)
        }
    }


    // Called when latest media changed.
    private fun onLatestMediaInfoChanged(mediaInfo: MediaInfo?) {
        // Returns early when setReadOnly returns false, without decoding again.
        if (!this.setReadOnly(ThumbnailIcon.PROP_MEDIA_INFO, mediaInfo))
            return
        Log.v(TAG, "onLatestMediaInfoChanged() - ${mediaInfo?.contentUri}")
        if (mediaInfo == null) {
            // With no media, the thumbnail is cleared and the icon shows no image.
            this.setReadOnly(ThumbnailIcon.PROP_THUMBNAIL_IMAGE, null)
            this.scheduleUpdateUI(UI_UPDATE_FLAG_ICON)
            return
        }

        // decode thumbnail in background
        val contentResolver = this.cameraActivity.contentResolver
        // The size is kept at 1 px or more so that Size never gets zero or a negative value.
        val size = this.obtainStyledDimensionPixels(R.attr.captureBarSize).coerceAtLeast(1)
        // A new thread is started for each change, so decoding never blocks the dispatcher.
        Thread({
            val bitmap: Bitmap? = try {
                contentResolver.loadThumbnail(mediaInfo.contentUri, Size(size, size), null)
            } catch (ex: Throwable) {
                Log.e(TAG, "onLatestMediaInfoChanged() - Failed to decode thumbnail of ${mediaInfo.contentUri}", ex)
                null
            }
            this.dispatcher.post {
                // Identity check that drops stale results. If media A is still decoding when B
                // arrives, A's later bitmap is discarded.
                if (this.get(ThumbnailIcon.PROP_MEDIA_INFO) !== mediaInfo)
                    return@post
                this.setReadOnly(ThumbnailIcon.PROP_THUMBNAIL_IMAGE, bitmap)
                this.scheduleUpdateUI(UI_UPDATE_FLAG_ICON)
            }
        }, "Thumbnail decoder").start()
    }


    // Update UI.
    override fun onUpdateUI(updateFlags: Long) {
        val iconView = this.iconView
        if (iconView != null) {
            if ((updateFlags and UI_UPDATE_FLAG_ICON) != 0L)
                iconView.setImageBitmap(this.get(ThumbnailIcon.PROP_THUMBNAIL_IMAGE))
            if ((updateFlags and UI_UPDATE_FLAG_VISIBILITY) != 0L) {
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
                iconView.visibility = if (this.hidingHandles.isEmpty()) View.VISIBLE else View.INVISIBLE
                iconView.isEnabled = this.disablingHandles.isEmpty()
            }
        }
        super.onUpdateUI(updateFlags)
    }
}
