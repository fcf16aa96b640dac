package com.ixlalor.gallery2.media;

import android.location.Address;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Size;

import com.ixlalor.base.EmptyHandle;
import com.ixlalor.base.Handle;

import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation of {@link Media} based on {@link BaseDataMedia.Data}.
 */
public abstract class BaseDataMedia<TData extends BaseDataMedia.Data> extends BaseMedia
{
	/**
	 * Media data.
	 */
	public static class Data
	{
		/**
		 * Address.
		 */
		@Nullable
		public volatile Address address;
		/**
		 * Display name which is usually the name of media file without extension name.
		 */
		@Nullable
		public volatile String displayName;
		/**
		 * Absolute file path.
		 */
		@Nullable
		public volatile String filePath;
		/**
		 * File size in bytes.
		 */
		public volatile long fileSize;
		/**
		 * {@code True} to indicate media captured by front camera.
		 */
		public volatile boolean isCapturedByFrontCamera;
		/**
		 * {@code True} to indicate that media was external or in a temporary directory.
		 */
		public volatile boolean isExternal;
		/**
		 * {@code True} to indicate media is favorite.
		 */
		public volatile boolean isFavorite;
		/**
		 * {@code True} to indicate media is read only.
		 */
		public volatile boolean isReadOnly;
		/**
		 * {@code True} to indicate that media was a temporary item in source.
		 */
		public volatile boolean isTemporary;
		/**
		 * {@code True} to indicate that media is visible.
		 */
		public volatile boolean isVisible = true;
		/**
		 * Time in milliseconds of last update.
		 */
		public volatile long lastModifiedTime;
		/**
		 * Location.
		 */
		@Nullable
		public volatile Location location;
		/**
		 * MIME type.
		 */
		@Nullable
		public volatile String mimeType;
		/**
		 * Pixel size.
		 */
		@Nullable
		public volatile Size size;
		/**
		 * Time in milliseconds when media was taken.
		 */
		public volatile long takenTime;
		/**
		 * Title.
		 */
		@Nullable
		public volatile String title;
	};
	
	
	// Private constants.
	private static final int INTERNAL_FLAG_CAPTURED_BY_FRONT_CAM = 1;
	/**
	 * Bit 5 is not used; the released and temporary bits sit at 4 and 6.
	 */
	private static final int INTERNAL_FLAG_EXTERNAL = 1 << 1;
	private static final int INTERNAL_FLAG_FAVORITE = 1 << 2;
	private static final int INTERNAL_FLAG_READ_ONLY = 1 << 3;
	private static final int INTERNAL_FLAG_RELEASED = 1 << 4;
	private static final int INTERNAL_FLAG_TEMP = 1 << 6;
	private static final int INTERNAL_FLAG_VISIBLE = 1 << 7;
	
	
	// Private fields
	private Address m_Address;
	private String m_DisplayName;
	private String m_FilePath;
	private long m_FileSize;
	private List<GetSizeHandle> m_GetSizeHandles;
	private int m_InternalFlags;
	private long m_LastModifiedTime;
	private Location m_Location;
	private String m_MimeType;
	private Address m_PrevAddress;
	private String m_PrevFilePath;
	private Location m_PrevLocation;
	private long m_PrevTakenTime;
	private long m_TakenTime;
	private Size m_Size;
	private String m_Title;
	private Runnable m_OnSizeGotRunnable;
	/**
	 * Setting this to null makes the media stand alone again, and isSubMedia then returns false.
	 */
	private String m_BurstGroupId;			// If String is not null, indicates that The media is a sub-media of the Group media whose ID is the String value.
	
	
	
	// Constructor
	protected BaseDataMedia(BaseDataMediaSource<TData, ?> source, TData data, MediaType type)
	{
		super(source, type);
		// Calling onUpdate with isInitializing true fills the fields without raising the address,
		// path, location or size change flags. It runs from the base constructor, before any
		// subclass fields are set.
		onUpdate(data, true);
	}
	
	
	// Cancel getting size.
	private void cancelGettingSize(Handle handle)
	{
		verifyAccess();
		if(m_GetSizeHandles != null)
		{
			// The list is dropped once it is empty, so null means no size requests are pending.
			if(m_GetSizeHandles.remove(handle) && m_GetSizeHandles.isEmpty())
				m_GetSizeHandles = null;
		}
	}
	
	
	// Compare two objects.
	protected static boolean checkEquality(Object obj1, Object obj2)
	{
		// Null-tolerant equality: two nulls are equal, and one null is never equal to a non-null
		// value.
		return (obj1 != null ? (obj2 != null ? obj1.equals(obj2) : false) : (obj2 == null));
	}
	
	
	// Delete media.
	@Override
	public Handle delete(DeletionCallback deletionCallback, long flags)
	{
		verifyAccess();
		if(!isAvailable() || isReadOnly())
			return null;
		Handle handle;
		if((flags & Media.FLAG_TEMP_OPERATION) != 0)
		{
			// Temporary deletion is tried first, and full deletion is the fallback when it returns
			// no valid handle.
			handle = ((BaseDataMediaSource<?, ?>)getSource()).deleteMediaTemporarily(this, deletionCallback, flags);
			if(Handle.isValid(handle))
				return handle;
		}
		handle = ((BaseDataMediaSource<?, ?>)getSource()).deleteMedia(this, deletionCallback, flags);
		return handle;
	}
	
	
	// Get address.
	@Override
	public Address getAddress()
	{
		return m_Address;
	}
	
	final @Nullable String getBurstGroupId()
	{
		return m_BurstGroupId;
	}
	
	
	// Get display name.
	@Override
	public String getDisplayName()
	{
		return m_DisplayName;
	}
	
	
	// Get file path.
	@Override
	public String getFilePath()
	{
		return m_FilePath;
	}
	
	
	// Get file size.
	@Override
	public long getFileSize()
	{
		return m_FileSize;
	}
	
	
	// Get last modified time in milliseconds.
	@Override
	public long getLastModifiedTime()
	{
		return m_LastModifiedTime;
	}
	
	
	// Get location.
	@Override
	public Location getLocation()
	{
		return m_Location;
	}
	
	
	// Get MIME type.
	@Override
	public String getMimeType()
	{
		return m_MimeType;
	}
	
	
	// Get previous address.
	@Override
	public Address getPreviousAddress()
	{
		return m_PrevAddress;
	}
	
	
	// Get previous file path.
	@Override
	public String getPreviousFilePath()
	{
		return m_PrevFilePath;
	}
	
	
	// Get previous location.
	@Override
	public Location getPreviousLocation()
	{
		return m_PrevLocation;
	}
	
	
	// Get previous taken time.
	@Override
	public long getPreviousTakenTime()
	{
		return m_PrevTakenTime;
	}
	
	
	// Get size of media.
	@Override
	public Handle getSize(SizeCallback sizeCallback)
	{
		verifyAccess();
		Handle handle = null;
		if(isAvailable() && sizeCallback != null)
		{
			// check cached size
			if(m_Size != null)
			{
				sizeCallback.onSizeObtained(this, m_Size.getWidth(), m_Size.getHeight());
				// A cached size is delivered synchronously, and an already-closed empty handle is
				// returned.
				handle = new EmptyHandle("Get media size");
			}
			// get size
			else if(startGettingSize())
			{
				GetSizeHandle sizeHandle = new GetSizeHandle(sizeCallback);
				if(m_GetSizeHandles == null)
					m_GetSizeHandles = new ArrayList<>();
				m_GetSizeHandles.add(sizeHandle); 
				handle = sizeHandle;
			}
		}
		return handle;
	}
	
	
	// Get taken time in milliseconds.
	@Override
	public long getTakenTime()
	{
		return m_TakenTime;
	}
	
	
	// Get title.
	@Override
	public String getTitle()
	{
		return m_Title;
	}
	
	
	// Check whether media is available.
	@Override
	public boolean isAvailable()
	{
		return ((m_InternalFlags & INTERNAL_FLAG_RELEASED) == 0);
	}
	
	
	// Check whether media was captured by front camera.
	@Override
	public boolean isCapturedByFrontCamera()
	{
		return ((m_InternalFlags & INTERNAL_FLAG_CAPTURED_BY_FRONT_CAM) != 0);
	}
	
	
	// Check whether media is external or temporary.
	@Override
	public boolean isExternal()
	{
		return ((m_InternalFlags & INTERNAL_FLAG_EXTERNAL) != 0);
	}
	
	
	// Check whether media is favorite.
	@Override
	public boolean isFavorite()
	{
		return ((m_InternalFlags & INTERNAL_FLAG_FAVORITE) != 0);
	}
	
	
	// Check whether media is read-only or not.
	@Override
	public boolean isReadOnly()
	{
		return ((m_InternalFlags & INTERNAL_FLAG_READ_ONLY) != 0);
	}
	
	public boolean isSubMedia(){
		return m_BurstGroupId != null;
	}
	
	
	// Check whether media is temprary or not.
	@Override
	public boolean isTemporary()
	{
		return ((m_InternalFlags & INTERNAL_FLAG_TEMP) != 0);
	}
	
	
	// Check whether media is visible.
	@Override
	public boolean isVisible()
	{
		return ((m_InternalFlags & INTERNAL_FLAG_VISIBLE) != 0);
	}
	
	
	// Called when releasing media.
	protected void onRelease()
	{}
	
	
	// Called when update.
	protected long onUpdate(TData data, boolean isInitializing)
	{
		long flags = 0;
		
		// update address
		m_PrevAddress = m_Address;
		m_Address = data.address;
		// Unlike the fields below, the file size and modified-time changes are flagged even during
		// initialization.
		if(!isInitializing && !checkEquality(m_Address, m_PrevAddress))
			flags |= FLAG_ADDRESS_CHANGED;
		
		// update display name
		m_DisplayName = data.displayName;
		
		// update file path
		m_PrevFilePath = m_FilePath;
		m_FilePath = data.filePath;
		if(!isInitializing && !checkEquality(m_FilePath, m_PrevFilePath))
			flags |= FLAG_FILE_PATH_CHANGED;
		
		// update file size
		long prevFileSize = m_FileSize;
		m_FileSize = data.fileSize;
		if(prevFileSize != m_FileSize)
			flags |= FLAG_FILE_SIZE_CHANGED;
		
		// update capturing
		if(((m_InternalFlags & INTERNAL_FLAG_CAPTURED_BY_FRONT_CAM) != 0) != data.isCapturedByFrontCamera)
		{
			if(data.isCapturedByFrontCamera)
				m_InternalFlags |= INTERNAL_FLAG_CAPTURED_BY_FRONT_CAM;
			else
				m_InternalFlags &= ~INTERNAL_FLAG_CAPTURED_BY_FRONT_CAM;
			flags |= FLAG_CAMERA_TYPE_CHANGED;
		}
		
		// update external flag
		if(data.isExternal)
			m_InternalFlags |= INTERNAL_FLAG_EXTERNAL;
		else
			m_InternalFlags &= ~INTERNAL_FLAG_EXTERNAL;
		
		// update favorite flag
		if(((m_InternalFlags & INTERNAL_FLAG_FAVORITE) != 0) != data.isFavorite)
		{
			if(data.isFavorite)
				m_InternalFlags |= INTERNAL_FLAG_FAVORITE;
			else
				m_InternalFlags &= ~INTERNAL_FLAG_FAVORITE;
			flags |= FLAG_FAVORITE_CHANGED;
		}
		
		// update read-only flag
		if(data.isReadOnly)
			m_InternalFlags |= INTERNAL_FLAG_READ_ONLY;
		else
			m_InternalFlags &= ~INTERNAL_FLAG_READ_ONLY;
		
		// update temporary flag
		if(data.isTemporary)
			m_InternalFlags |= INTERNAL_FLAG_TEMP;
		else
			m_InternalFlags &= ~INTERNAL_FLAG_TEMP;
		
		// update visibility
		if(((m_InternalFlags & INTERNAL_FLAG_VISIBLE) != 0) != data.isVisible)
		{
			if(data.isVisible)
				m_InternalFlags |= INTERNAL_FLAG_VISIBLE;
			else
				m_InternalFlags &= ~INTERNAL_FLAG_VISIBLE;
			flags |= FLAG_VISIBILITY_CHANGED;
		}
		
		// update last modified time
		long prevLastModifiedTime = m_LastModifiedTime;
		m_LastModifiedTime = data.lastModifiedTime;
		if(prevLastModifiedTime != m_LastModifiedTime)
			flags |= FLAG_LAST_MODIFIED_TIME_CHANGED;
		
		// update location
		m_PrevLocation = m_Location;
		m_Location = data.location;
		if(!isInitializing)
		{
			if(m_PrevLocation != null)
			{
				if(m_Location != null)
				{
					// Movements of 0.0001 degrees or less in both latitude and longitude count as
					// no change.
					if(Math.abs(m_Location.getLatitude() - m_PrevLocation.getLatitude()) > 0.0001
					|| Math.abs(m_Location.getLongitude() - m_PrevLocation.getLongitude()) > 0.0001)
						flags |= FLAG_LOCATION_CHANGED;
				}
				else
					flags |= FLAG_LOCATION_CHANGED;
			}
			else if(m_Location != null)
				flags |= FLAG_LOCATION_CHANGED;
		}
		
		// update MIME type
		m_MimeType = data.mimeType;
		
		// update size
		Size prevSize = m_Size;
		Size size = data.size;
		// Sizes with a non-positive dimension are treated as unknown.
		if(size != null && (size.getWidth() <= 0 || size.getHeight() <= 0))
			size = null;
		if(prevSize != null)
		{
			// A null incoming size never clears a known size. A new size is not stored here
			// either; it is posted and stored later by onSizeGot.
			if(size != null && !prevSize.equals(size))
			{
				notifySizeGot(size);
				flags |= FLAG_SIZE_CHANGED;
			}
		}
		else if(size != null)
		{
			if(isInitializing)
				m_Size = size;
			else
			{
				notifySizeGot(size);
				flags |= FLAG_SIZE_CHANGED;
			}
		}
		
		// update taken time
		m_PrevTakenTime = m_TakenTime;
		m_TakenTime = data.takenTime;
		if(m_TakenTime != m_PrevTakenTime)
			flags |= FLAG_TAKEN_TIME_CHANGED;
		
		// update title
		m_Title = data.title;
		
		// complete
		return flags;
	}
	
	
	// Peek size in pixel.
	@Override
	public Size peekSize()
	{
		return m_Size;
	}
	
	
	// Release media.
	final void release()
	{
		m_InternalFlags |= INTERNAL_FLAG_RELEASED;
		m_GetSizeHandles = null;
		this.onRelease();
	}
	
	
	// Notify media updated.
	protected void notifySelfUpdated(long flags)
	{
		BaseMediaSource<?, ?, ?> source = (BaseMediaSource<?, ?, ?>)this.getSource();
		// The source's own flags for this media are merged with the given change flags.
		source.notifyMediaUpdated(this, source.prepareMediaFlagsForCallback(this) | flags);
	}
	
	// Notify address got.
	protected void notifyAddressUpdated(Address address)
	{
		verifyAccess();
		// This is a reference comparison, so a new but equal Address still notifies.
		if(isAvailable() && m_Address != address)
		{
			m_Address = address;
			notifySelfUpdated(FLAG_ADDRESS_CHANGED);
		}
	}
	
	
	// Notify favorite state changed.
	protected void notifyFavoriteChanged(boolean isFavorite)
	{
		verifyAccess();
		if(isAvailable() && isFavorite() != isFavorite)
		{
			if(isFavorite)
				m_InternalFlags |= INTERNAL_FLAG_FAVORITE;
			else
				m_InternalFlags &= ~INTERNAL_FLAG_FAVORITE;
			notifySelfUpdated(FLAG_FAVORITE_CHANGED);
		}
	}
	
	
	// Notify size got.
	protected synchronized void notifySizeGot(Size size)
	{
		// cancel old job
		if(m_OnSizeGotRunnable != null)
			getHandler().removeCallbacks(m_OnSizeGotRunnable);
		
		// post job
		m_OnSizeGotRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				onSizeGot(size);
			}
		};
		getHandler().post(m_OnSizeGotRunnable);
	}
		
	
	// Called when starting getting size.
	protected abstract boolean startGettingSize();
	
	
	// Called when size got.
	private void onSizeGot(Size size)
	{
		// Size callbacks are not called after release.
		if(!isAvailable())
			return;
		
		// no size got yet
		if(size != null && (size.getWidth() <= 0 || size.getHeight() <= 0))
			size = null;
			
		// save size
		m_Size = size;
		
		// callback
		int width = (size != null ? size.getWidth() : 0);
		int height = (size != null ? size.getHeight() : 0);
		if(m_GetSizeHandles != null)
		{
			// The loop runs backward, and each handle is completed before its callback runs.
			// Completing a handle removes it from the list and may set the list to null, which the
			// loop assumes closeDirectly does.
			for(int i = m_GetSizeHandles.size() - 1 ; i >= 0 ; --i)
			{
				GetSizeHandle handle = m_GetSizeHandles.get(i);
				handle.complete();
				handle.callback.onSizeObtained(this, width, height);
			}
			// Setting the list to null covers the case where no handle removed itself while
			// closing.
			m_GetSizeHandles = null;
		}
	}
	
	
	// Set media as a sub-media.
	final void setBurstGroupId(@Nullable String id)
	{
		m_BurstGroupId = id;
	}
	
	
	// Update media data.
	final long update(TData data)
	{
		return this.onUpdate(data, false);
	}
	
	
	// Internal handle of getting size.
	private final class GetSizeHandle extends Handle
	{
		// Fields.
		@NonNull public final SizeCallback callback;
		
		// Constructor.
		public GetSizeHandle(@NonNull SizeCallback callback)
		{
			super("Get media size");
			this.callback = callback;
		}
		
		// Complete.
		public void complete()
		{
			// Closing the handle also removes it from the owner's pending list through onClose.
			closeDirectly();
		}
		
		// Close.
		@Override
		protected void onClose(int flags)
		{
			cancelGettingSize(this);
		}
	}
}
