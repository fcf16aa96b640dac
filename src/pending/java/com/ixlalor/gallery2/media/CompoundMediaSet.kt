/*
 * Presents several child media sets as one set. The constructor subscribes to each child's media,
 * photo and video count properties and re-sums them whenever one changes. It also opens a compound
 * list of the 12 newest items by taken time, and rebuilds the cover hash code through a scheduler
 * whenever that list changes. Deletion goes out to every child on the handler's queue and finishes
 * once every child has reported. Release undoes the subscriptions, releases the children, and
 * unregisters the locale callback that refreshes the name from a resource ID supplied by
 * subclasses.
 */
package com.ixlalor.gallery2.media

import android.content.Intent
import android.os.Handler
import android.util.LongSparseArray

import com.ixlalor.base.BaseApplication
import com.ixlalor.base.BaseObject
import com.ixlalor.base.BasicBaseObject
import com.ixlalor.base.CallbackHandle
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.UniqueCallbackScheduler
import com.ixlalor.gallery2.ExtraKey
import com.ixlalor.gallery2.ListChangeEventArgs

import java.util.ArrayList
import java.util.HashSet
import java.util.Locale

/**
 * Abstract class for media set which combines multiple [MediaSet]s.
 */
abstract class CompoundMediaSet(mediaSets: List<MediaSet>, private val mediaSource: MediaSource, private val targetMediaType: MediaType?) : BasicBaseObject(), MediaSet {

    // Private members
    private val extra: LongSparseArray<Any> by lazy {
        // Created on first use by getExtra or putExtra, keyed by the ExtraKey id.
        LongSparseArray<Any>()
    }
    /**
     * Holds the distinct children; onRelease empties it after unsubscribing and releasing each
     * one.
     */
    private val mediaSets = HashSet<MediaSet>()
    /**
     * Set to null after release or a successful deletion, after which updateCoverHashCode
     * publishes a null hash.
     */
    private var coverMediaList: MediaList? = null

    private val mediaCountChangedCB = object : PropertyChangedCallback<Int> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Int>, e: PropertyChangeEventArgs<Int>) {
            updateMediaCount()
        }
    }
    private val photoCountChangedCB = object : PropertyChangedCallback<Int> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Int>, e: PropertyChangeEventArgs<Int>) {
            updatePhotoCount()
        }
    }
    /**
     * Runs updateCoverHashCode; it is cancelled on release and on successful deletion so no update
     * runs against a released cover list.
     */
    private val updateCoverHashCodeScheduler = UniqueCallbackScheduler(Runnable { updateCoverHashCode() })
    private val videoCountChangedCB = object : PropertyChangedCallback<Int> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Int>, e: PropertyChangeEventArgs<Int>) {
            updateVideoCount()
        }
    }
    private var localeChangedCB: PropertyChangedCallback<Locale>? = null

    init {
        for (mediaSet in mediaSets) {
            // add returns false for a set already present, so a set passed twice gets its three
            // callbacks only once.
            if (this.mediaSets.add(mediaSet)) {
                mediaSet.addCallback(MediaSet.PROP_MEDIA_COUNT, mediaCountChangedCB)
                mediaSet.addCallback(MediaSet.PROP_PHOTO_COUNT, photoCountChangedCB)
                mediaSet.addCallback(MediaSet.PROP_VIDEO_COUNT, videoCountChangedCB)
            }
        }

        // add callback
        localeChangedCB = onPrepareLocaleChangedCallback()
        // onPrepareLocaleChangedCallback is open and called during construction, so an override
        // runs before the subclass's own property initializers.
        localeChangedCB?.let { BaseApplication.current().addCallback(BaseApplication.PROP_LOCALE, it) }
        // Initial totals are computed after subscribing, so a change arriving later still triggers
        // a re-sum.
        updateMediaCount()
        updatePhotoCount()
        updateVideoCount()
        val coverChangedCB = object: EventHandler<ListChangeEventArgs> {
            override fun onEventReceived(source: EventSource, key: EventKey<ListChangeEventArgs>, e: ListChangeEventArgs) {
                updateCoverHashCodeScheduler.schedule(this@CompoundMediaSet)
            }
        }
        // Calls the open openMediaList from the constructor; its 12 newest-by-taken-time items are
        // the input to the cover hash code.
        coverMediaList = openMediaList(MediaComparator.TAKEN_TIME_DESC, 12, 0)
        coverMediaList?.let {
            it.addHandler(MediaList.EVENT_MEDIA_ADDED, coverChangedCB)
            it.addHandler(MediaList.EVENT_MEDIA_MOVED, coverChangedCB)
            it.addHandler(MediaList.EVENT_MEDIA_REMOVED, coverChangedCB)
        }
        // Scheduled once here so a hash exists even if the cover list never raises an event.
        updateCoverHashCodeScheduler.schedule(this@CompoundMediaSet)

        // set default name
        val nameResId = getNameResourceId()
        // 0 is what the default getNameResourceId returns and means no name resource.
        if (nameResId != 0) {
            val name = BaseApplication.current().getString(nameResId)
            setReadOnly(MediaSet.PROP_NAME, name)
        }
        else {
            Log.w(TAG, "MediaSet has no name. ${this}")
        }
    }

    /**
     * Complete deletion of compound [MediaSet]s.
     * @param handle [Handle] of deletion request.
     * @param success True to indicate that deletion of all [MediaSet]s completed successfully.
     */
    private fun completeDeletion(handle: CallbackHandle<MediaSet.DeletionCallback>, success: Boolean, flags: Long) {
        // The caller hears of completion before PROP_IS_DELETING goes back to false.
        handle.callback?.onDeletionCompleted(this, success, flags)
        setReadOnly(MediaSet.PROP_IS_DELETING, false)

        // On failure only the deleting flag is reset, and the set keeps its cover list and stays
        // usable.
        if (success) {
            // cancel media set cover handling
            updateCoverHashCodeScheduler.cancel()
            coverMediaList?.let {
                it.release()
                coverMediaList = null
            }

            // raise deletion event
            raise(MediaSet.EVENT_DELETED, EventArgs.EMPTY)

            // broadcast that a MediaSet was deleted
            BaseApplication.current().sendBroadcast(Intent("com.ixlalor.gallery2.media.action.MEDIA_SET_DELETED").apply { putExtra("MediaSetId", id) })
        }
    }

    // Check whether given Media set contains specific media or not.
    override fun contains(media: Media?): Boolean {
        // Returns false when there are no children.
        return this.mediaSets.any { it.contains(media) }
    }

    // Delete the MediaSet.
    override fun delete(callback: MediaSet.DeletionCallback?, deletionFlags: Long): Handle? {
        // check state
        verifyAccess()
        // A released set returns null without calling the callback.
        if (get(BaseObject.PROP_IS_RELEASED) == true)
            return null

        // start deleting all media sets
        val handle = object : CallbackHandle<MediaSet.DeletionCallback>("DeleteCompoundMediaSet", callback, this.handler) {
            override fun onClose(reason: Int) {}
        }
        // Snapshot, so the number of results to wait for stays fixed while children report.
        val mediaSets = ArrayList<MediaSet>(this.mediaSets)
        var succeededCount = 0
        var failedCount = 0
        val callback = object : MediaSet.DeletionCallback() {

            private val deletingMediaSets = HashSet<MediaSet>()

            override fun onDeletionCancelled(mediaSet: MediaSet, flags: Long) {
                this.onDeletionCompleted(mediaSet, false, flags)
            }

            override fun onDeletionCompleted(mediaSet: MediaSet, success: Boolean, flags: Long) {
                // Results for sets that never reported a start, and repeated results for the same
                // set, are ignored.
                if (!this.deletingMediaSets.remove(mediaSet))
                    return
                if (success)
                    ++succeededCount
                else
                    ++failedCount
                // With three children where two succeed and one fails, 1 + 2 reaches 3 and
                // completion is reported with success false.
                if (succeededCount + failedCount >= mediaSets.size)
                    completeDeletion(handle, failedCount <= 0, deletionFlags)
            }

            override fun onDeletionStarted(mediaSet: MediaSet, flags: Long) {
                this.deletingMediaSets.add(mediaSet)
            }
        }
        // The loop runs later on the handler, so PROP_IS_DELETING and the caller's
        // onDeletionStarted below come before any child result.
        this.handler.postAtFrontOfQueue {
            for (mediaSet in mediaSets) {
                val innerHandle = mediaSet.delete(callback, deletionFlags)
                // A child that cannot start deletion is counted as a failure by reporting a start
                // and then a failed completion.
                if (!Handle.isValid(innerHandle)) {
                    callback.onDeletionStarted(mediaSet, 0)
                    callback.onDeletionCompleted(mediaSet, false, 0)
                }
            }
        }
        // Marks this set itself as deleting and notifies the caller that deletion started.
        setReadOnly(MediaSet.PROP_IS_DELETING, true)
        handle.callback?.onDeletionStarted(this, deletionFlags)
        return handle
    }

    override fun deleteMedia(media: Media, callback: Media.DeletionCallback?, flags: Long): Handle? {
        // check state
        verifyAccess()
        if (get(BaseObject.PROP_IS_RELEASED) == true)
            return null

        // delete media
        for (mediaSet in mediaSets) {
            // The first child that returns a valid handle handles the deletion, and later children
            // are not tried.
            val handle = mediaSet.deleteMedia(media, callback, flags)
            if (Handle.isValid(handle))
                return handle
        }

        // no media set to delete media
        return null
    }

    // Get extra data which is attached to the MediaSet.
    @Suppress("UNCHECKED_CAST")
    override fun <T> getExtra(key: ExtraKey<T>, defaultValue: T?): T? {
        // A missing key yields defaultValue; the cast is unchecked, so a wrong T fails only where
        // the value is used.
        val value = this.extra[key.id] ?: return defaultValue
        return value as T
    }

    // Get handler.
    override fun getHandler(): Handler = mediaSource.handler

    // Get name resource ID.
    protected open fun getNameResourceId(): Int = 0

    @Suppress("UNCHECKED_CAST")
    override fun <T: MediaSource> getSource(): T = this.mediaSource as T

    override fun getTargetMediaType(): MediaType? = targetMediaType

    // Open the MediaList of media in this MediaSet.
    override fun openMediaList(comparator: MediaComparator, maxMediaCount: Int, flags: Long): MediaList? {
        // check state
        verifyAccess()
        if (get(BaseObject.PROP_IS_RELEASED) == true)
            return null

        // create list
        val mediaLists = ArrayList<MediaList>()
        for (i in this.mediaSets) {
            val list = i.openMediaList(comparator, maxMediaCount, 0)
            if (list != null)
                mediaLists.add(list)
        }
        // Children whose list is null are skipped, so the compound list may wrap fewer lists than
        // there are children, or none.
        return CompoundMediaList(mediaLists, comparator, maxMediaCount)
    }

    // Called when locale changed.
    protected open fun onLocaleChanged(oldLocale: Locale, newLocale: Locale) {
        val nameResId = getNameResourceId()
        if (nameResId != 0) {
            // Reloads the same resource so the name follows the new locale.
            setReadOnly(MediaSet.PROP_NAME, BaseApplication.current().getString(nameResId))
        }
    }

    // Called when preparing locale changed callback.
    protected open fun onPrepareLocaleChangedCallback(): PropertyChangedCallback<Locale>? = object : PropertyChangedCallback<Locale> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Locale>, e: PropertyChangeEventArgs<Locale>) {
            // Passes the old and new values from the property change on to onLocaleChanged.
            onLocaleChanged(e.oldValue, e.newValue)
        }
    }

    // Called when releasing object.
    override fun onRelease() {
        // call super
        super.onRelease()

        // cancel media set cover handling
        updateCoverHashCodeScheduler.cancel()
        // The cover list is released before the children whose lists it wraps.
        coverMediaList?.let {
            it.release()
            coverMediaList = null
        }

        // release media sets
        for (mediaSet in this.mediaSets) {
            // Callbacks are removed before each child is released, so the count updaters are not
            // run for it afterwards.
            mediaSet.removeCallback(MediaSet.PROP_MEDIA_COUNT, mediaCountChangedCB)
            mediaSet.removeCallback(MediaSet.PROP_PHOTO_COUNT, photoCountChangedCB)
            mediaSet.removeCallback(MediaSet.PROP_VIDEO_COUNT, videoCountChangedCB)
            mediaSet.release()
        }
        this.mediaSets.clear()

        // remove callback
        localeChangedCB?.let {
            BaseApplication.current().removeCallback(BaseApplication.PROP_LOCALE, it)
        }
    }

    // Attach extra data to the MediaSet.
    override fun <T> putExtra(key: ExtraKey<T>, value: T?) {
        // A null value removes the entry, so getExtra then returns its default.
        if (value == null)
            this.extra.delete(key.id)
        else
            this.extra.put(key.id, value)
    }

    // Update property value.
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // update media sets
        if (key == MediaSet.PROP_CONTAINS_HIDDEN_MEDIA && value is Boolean) {
            for (mediaSet in this.mediaSets)
                mediaSet.set(key, value)
        }
        return super.set(key, value)
    }

    // Update MediaSet cover hash code.
    private fun updateCoverHashCode() {
        if (coverMediaList == null) {
            setReadOnly(MediaSet.PROP_COVER_HASH_CODE, null)
            return
        }

        // build hash code
        val hashCodeBuffer = StringBuilder().apply {
            append('[')
            append(id)
            append(']')
        }
        var media: Media?
        var i = 0
        val count = coverMediaList?.size() ?: 0
        while(i < count) {
            media = coverMediaList?.get(i)
            // Null entries add nothing to the hash.
            if (media == null) { i++; continue }
            if (media is GroupedMedia)
                // For grouped media, the group's cover supplies the id and time when it has one.
                media = (media as GroupedMedia).cover ?: media
            if (i > 0)
                hashCodeBuffer.append(',')
            val mediaId = media.id
            val lastModifiedTime = media.lastModifiedTime
            hashCodeBuffer.append(mediaId)
            hashCodeBuffer.append(':')
            hashCodeBuffer.append(lastModifiedTime)
            i++
        }

        // update hash code
        setReadOnly(MediaSet.PROP_COVER_HASH_CODE, hashCodeBuffer.toString())
    }

    /**
     * Update media count from all media sets.
     */
    private fun updateMediaCount() {
        var mediaCount: Int? = null
        var isVagueCount = false
        for (mediaSet in this.mediaSets) {
            val partialCount: Int? = mediaSet[MediaSet.PROP_MEDIA_COUNT]
            // A child with an unknown count makes the total vague.
            if (partialCount == null)
                isVagueCount = true
            else
                mediaCount = if (mediaCount != null) mediaCount + partialCount else partialCount
        }
        // Children with counts 0 and null give 0, which is vague, so the total becomes null rather
        // than reporting an empty set.
        if (mediaCount == 0 && isVagueCount)
            mediaCount = null
        val previousMediaCount: Int? = get(MediaSet.PROP_MEDIA_COUNT)
        // Once a count has been published, an unknown total becomes 0 instead of null; for
        // example, after 5 the vague case above yields 0.
        if (mediaCount == null && previousMediaCount != null)
            mediaCount = 0
        setReadOnly(MediaSet.PROP_MEDIA_COUNT, mediaCount)
    }

    /**
     * Update photo count from all media sets.
     */
    private fun updatePhotoCount() {
        var photoCount: Int? = null
        for (mediaSet in this.mediaSets) {
            val partialCount: Int? = mediaSet[MediaSet.PROP_PHOTO_COUNT]
            // Unknown child counts are skipped, so the total is null only when no child has a
            // known photo count.
            if (partialCount != null)
                photoCount = if (photoCount != null) photoCount + partialCount else partialCount
        }
        setReadOnly(MediaSet.PROP_PHOTO_COUNT, photoCount)
    }

    /**
     * Update video count from all media sets.
     */
    private fun updateVideoCount() {
        var videoCount: Int? = null
        for (mediaSet in this.mediaSets) {
            val partialCount: Int? = mediaSet[MediaSet.PROP_VIDEO_COUNT]
            if (partialCount != null)
                // Summed the same way as photos: null only when no child has a known video count.
                videoCount = if (videoCount != null) videoCount + partialCount else partialCount
        }
        setReadOnly(MediaSet.PROP_VIDEO_COUNT, videoCount)
    }
}
