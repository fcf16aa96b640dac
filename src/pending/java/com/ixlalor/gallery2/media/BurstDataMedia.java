package com.ixlalor.gallery2.media;

import com.ixlalor.base.EmptyHandle;
import com.ixlalor.base.Handle;

/**
 * Burst photo media which implemented based on {@link BaseDataMedia.Data}.
 */
public class BurstDataMedia<TData extends BaseDataMedia.Data> extends BaseGroupedDataMedia<TData> implements PhotoMedia
{
	// Private fields
	private boolean m_IsAvailable = true;
	private final String m_Id;
	
	
	// Constructor
	public BurstDataMedia(BaseDataMediaSource<TData, ?> source, String groupId)
	{
		super(source, MediaType.PHOTO);
		// The burst group id is the one that sub-media carry in setBurstGroupId.
		m_Id = groupId;
	}
	
	// Check whether the photo media is animatable.
	@Override
	public Handle checkAnimatable(CheckAnimatableCallback callback)
	{
		if(callback != null)
			callback.onChecked(this, false);
		return new EmptyHandle("CheckAnimatable");
	}
	
	
	// Delete the grouped media itself.
	@Override
	protected Handle deleteGroupedMediaItself(DeletionCallback callback, long flags)
	{
		Handle handle;
		if((flags & Media.FLAG_TEMP_OPERATION) != 0)
		{
			// Temporary deletion is tried first, with normal deletion as the fallback.
			handle = ((BaseDataMediaSource<?, ?>)getSource()).deleteMediaTemporarily(this, callback, flags);
			if(Handle.isValid(handle))
				return handle;
		}
		handle = ((BaseDataMediaSource<?, ?>)getSource()).deleteMedia(this, callback, flags);
		return handle;
	}
	
	
	// Get encoded-version of photo data.
	@Override
	public PhotoMedia getEncodedMedia()
	{
		return null;
	}
	// Get id of the burst media.
	@Override
	public String getId(){
		return m_Id;
	}
	
	
	// Get raw-version of photo data.
	@Override
	public PhotoMedia getRawMedia()
	{
		return null;
	}
	
	
	// Check whether the photo media is a burst media.
	@Override
	public boolean isBurstGroup()
	{
		return true;
	}
	// Check whether the photo media is bokeh media.
	@Override
	public boolean isBokeh()
	{
		return false;
	}
	// Check whether the photo media is panorama.
	@Override
	public boolean isPanorama()
	{
		return false;
	}
	
	// Check whether the media is available or not.
	@Override
	public boolean isAvailable()
	{
		return m_IsAvailable;
	}
	
	
	// Check whether the photo only available in raw format.
	@Override
	public boolean isRaw()
	{
		return false;
	}
	
	
	// Check whether media is read-only or not.
	@Override
	public boolean isReadOnly()
	{
		return false;
	}
	
	
	// Check whether visibility changing is supported or not.
	@Override
	public boolean isVisibilityChangeSupported()
	{
		return true;
	}
	
	
	@Override
	protected void onSubMediaChanged() {
		// The cover is chosen before the base class handles the change, so that the base class
		// sees the new cover.
		setCover(selectCoverMedia());
		super.onSubMediaChanged();
	}
	
	@Override
	public Boolean peekIsAnimatable(){
		return false;
	}
	
	private Media selectCoverMedia() {
		int count = this.getSubMediaCount();
		// An empty group has no cover.
		if (count <= 0) {
			return null;
		}
		Media result = null;
		//Select the larger as cover.
		long fileSize = 0;
		for (int i = count - 1; i >= 0; --i) {
			Media m = this.getSubMedia(i);
			// The largest file wins, and on equal size the sub-media with the lowest index is
			// chosen. For example, sizes of 3 MB, 5 MB and 5 MB at indices 0, 1 and 2 pick index
			// 1.
			if(result == null || m.getFileSize() > fileSize){
				result = m;
				fileSize = m.getFileSize();
			}
		}
		//Make sure return a media.
		if (result == null) {
			return this.getSubMedia(0);
		}
		
		return result;
	}
	
	// Release media.
	final void release()
	{
		// Release only marks the burst unavailable; nothing else is cleared.
		m_IsAvailable = false;
	}
	
}
