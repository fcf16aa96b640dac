package com.ixlalor.gallery2.media;

/**
 * Base class for grouped {@link Media} which implemented based on {@link BaseDataMedia.Data}.
 */
public abstract class BaseGroupedDataMedia<TData extends BaseDataMedia.Data> extends BaseGroupedMedia
{
	// Constructor
	protected BaseGroupedDataMedia(MediaSource source, MediaType type)
	{
		// By default the sub-media are ordered by ascending file path.
		super(source, type, MediaComparator.FILE_PATH_ASC);
	}
	protected BaseGroupedDataMedia(MediaSource source, MediaType type,MediaComparator compare)
	{
		super(source, type, compare);
	}
}
