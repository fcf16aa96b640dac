package com.ixlalor.gallery2.media

import com.ixlalor.base.EventKey
import com.ixlalor.gallery2.ListChangeEventArgs
import com.ixlalor.gallery2.ListMoveEventArgs
import java.util.ArrayList
import java.util.Collections

/**
 * Compound list of media.
 *
 * @param mediaLists Specific [MediaList]s for compound. Don't change content of those lists, manage media by [MediaList] API directly.
 * @param maxMediaCount Maximum count of media
 */
open class CompoundMediaList(mediaLists: List<MediaList>, comparator: MediaComparator, maxMediaCount: Int = -1)
    : BaseMediaList(comparator, maxMediaCount) {
    // Private variables
    private val mediaLists = HashSet<MediaList>();
    /**
     * Handlers are kept in fields so release() can remove the same instances that were added.
     */
    private val mediaAddedHandler = { sender: Any?, _: EventKey<ListChangeEventArgs>, e: ListChangeEventArgs -> onMediaAdded(sender as MediaList, e) }
    private val mediaMovingHandler = { sender: Any?, _: EventKey<ListMoveEventArgs>, e: ListMoveEventArgs -> onMediaMoving(sender as MediaList, e) }
    private val mediaRemovingHandler = { sender: Any?, _: EventKey<ListChangeEventArgs>, e: ListChangeEventArgs -> onMediaRemoving(sender as MediaList, e) }

    // Constructor
    init{
        // Media from all lists are gathered, sorted once and added in a single call rather than
        // inserted one by one.
        val tempMediaList = ArrayList<Media>();
        for(mediaList in mediaLists){
            // The set skips a list given twice, so its handlers are attached once and its media
            // are not added twice.
            if (this.mediaLists.add(mediaList)) {
                mediaList.addHandler(MediaList.EVENT_MEDIA_ADDED, mediaAddedHandler);
                mediaList.addHandler(MediaList.EVENT_MEDIA_MOVING, mediaMovingHandler);
                mediaList.addHandler(MediaList.EVENT_MEDIA_REMOVING, mediaRemovingHandler);

                tempMediaList.addAll(mediaList);
            }
        }
        Collections.sort(tempMediaList, comparator)
        // The second argument is passed as true, presumably because the list was just sorted with
        // the same comparator.
        super.addMedia(tempMediaList, true)
    }

    /**
     * Check whether given media is in list or not.
     */
    override fun contains(media: Media?): Boolean {
        return super.contains(media)
    }

    /**
     * Number of media in list.
     */
    override val size: Int
        get() = super.size

    /**
     * Get index of given media.
     */
    override fun indexOf(media: Media?): Int {
        return super.indexOf(media);
    }

    /**
     * Get last index of given media.
     */
    override fun lastIndexOf(media: Media?): Int {
        return super.lastIndexOf(media);
    }

    /**
     * Remove media from list.
     */
    override fun removeAt(index: Int): Media {
        return super.removeAt(index)
    }

    /**
     * Remove specific media from list.
     */
    override fun remove(media: Media?): Boolean {
        return super.remove(media)
    }

    /**
     * Called when [MediaList.EVENT_MEDIA_ADDED] is raised by one of the [MediaList]s.
     */
    protected open fun onMediaAdded(mediaList: MediaList, e: ListChangeEventArgs) {
        // The event range is inclusive at both ends.
        for (i in e.startIndex..e.endIndex) {
            val media = mediaList[i]
            super.addMedia(media);
        }
    }

    /**
     * Called when [MediaList.EVENT_MEDIA_MOVING] is raised by one of the [MediaList]s.
     */
    protected open fun onMediaMoving(mediaList: MediaList, e: ListMoveEventArgs) {
        // Media keep their identity when moved in a source list; only their position here may
        // change, so each one is re-checked against the comparator.
        for (i in e.oldStartIndex..e.oldEndIndex) {
            val media = mediaList[i]
            checkMediaIndex(media);
        }
    }

    /**
     * Called when [MediaList.EVENT_MEDIA_REMOVING] is raised by one of the [MediaList]s.
     */
    protected open fun onMediaRemoving(mediaList: MediaList, e: ListChangeEventArgs) {
        // This runs before removal in the source list, so the indices are still valid for reading
        // the media.
        for (i in e.startIndex..e.endIndex) {
            val media = mediaList[i]
            super.removeMedia(media);
        }
    }

    /**
     * Release
     */
    override fun release(){
        // Handlers are detached before each source list is released so no further events reach
        // this list.
        for(mediaList in mediaLists){
            mediaList.removeHandler(MediaList.EVENT_MEDIA_ADDED, mediaAddedHandler);
            mediaList.removeHandler(MediaList.EVENT_MEDIA_MOVING, mediaMovingHandler);
            mediaList.removeHandler(MediaList.EVENT_MEDIA_REMOVING, mediaRemovingHandler);
            // Releasing this list also releases every source list, so they must not be used
            // afterwards.
            mediaList.release();
        }
        mediaLists.clear();
        super.release();
    }
}
