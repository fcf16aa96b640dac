package com.ixlalor.gallery2.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixlalor.base.EventKey;
import com.ixlalor.gallery2.ListChangeEventArgs;

/**
 * Interface of read-only list of {@link Media} which contains separators for items.
 */
public interface GroupingMediaList<TSeparatorMedia extends Media> extends MediaList
{
	// Constants
	/**
	 * Raised when separator media added to list.
	 */
	public static final EventKey<ListChangeEventArgs> EVENT_SEPARATOR_MEDIA_ADDED = new EventKey<>("SeparatorMediaAdded", ListChangeEventArgs.class, GroupingMediaList.class);
	
    /**
     * Raised when separator media removed from list.
     */
	public static final EventKey<ListChangeEventArgs> EVENT_SEPARATOR_MEDIA_REMOVED = new EventKey<>("SeparatorMediaRemoved", ListChangeEventArgs.class, GroupingMediaList.class);
    /**
     * Raised when separator media removing from list.
     */
	public static final EventKey<ListChangeEventArgs> EVENT_SEPARATOR_MEDIA_REMOVING = new EventKey<>("SeparatorMediaRemoving", ListChangeEventArgs.class, GroupingMediaList.class);
	
    
    // Find the separator media associated with given media.
	@Nullable
	TSeparatorMedia findSeparatorMedia(@NonNull Media media);
	
	
	// Get the separator media of given index.
	@NonNull
	TSeparatorMedia getSeparatorMedia(int index);
	
	
	// Get count of separator media.
	int getSeparatorMediaCount();
	
	
    // Find index of the separator media associated with given media.
	int indexOfSeparatorMedia(@NonNull Media media);
}
