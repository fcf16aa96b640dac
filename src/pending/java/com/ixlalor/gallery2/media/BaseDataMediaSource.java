package com.ixlalor.gallery2.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixlalor.base.BaseApplication;
import com.ixlalor.base.CallbackHandle;
import com.ixlalor.base.EmptyHandle;
import com.ixlalor.base.Handle;
import com.ixlalor.base.HandlerUtils;
import com.ixlalor.base.Log;
import com.ixlalor.base.Ref;
import com.ixlalor.base.SimpleRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base media source to query and create media from user data.
 */
public abstract class BaseDataMediaSource<TData extends BaseDataMedia.Data, TDataPosition> extends BaseMediaSource {
	
	// MediaHandle implementation for media deletion.
	private final class MediaDeletionHandle extends MediaHandle
	{
		
		// Fields.
		public final Media.DeletionCallback callback;
		public volatile boolean isCancelled;
		public volatile boolean isCancellable = true;
		
		// Constructor.
		public MediaDeletionHandle(Media media, Media.DeletionCallback callback, long flags) {
			super("DeleteMedia", media, flags);
			this.callback = callback;
		}
		
		// Called when handle closed.
		@Override
		protected void onClose(int flags) {
			
			// restore temporarily deleted media
			if ((this.getFlags() & Media.FLAG_TEMP_OPERATION) != 0) {
				restoreTempDeletedMedia(this);
				return;
			}
			
			// cancel deletion
			synchronized (this) {
				// The cancellable check and the cancelled mark happen under the handle lock, so
				// they take effect together.
				if (!this.isCancellable)
					return;
				this.isCancelled = true;
			}
			if (this.callback != null)
				this.callback.onDeletionCancelled(this.getMedia(), this.getFlags() | prepareMediaFlagsForCallback(this.getMedia()));
		}
	}
	
	
	// Constants.
	private static final int MAX_SYNC_MEDIA_PENDING_ACTIVATION = 15;
	
	
	// Private fields.
	private final Set<Media> m_CandidateMediaToRemove = new HashSet<>();
	private final Map<String, List<CallbackHandle<MediaObtainCallback>>> m_MediaObtainCallbackHandles = new HashMap<>();
	private final Set<Media> m_TempDeletedMedia = new HashSet<>();
	private final Handler m_WorkerThreadHandler;
	private int m_SyncMediaPendingCount;
	private volatile Object m_SyncMediaToken;
	
	
	/**
	 * Initialize new BaseDataMediaSource instance.
	 * @param name Name.
	 * @param app Application.
	 */
	protected BaseDataMediaSource(@NonNull String name, @NonNull BaseApplication app) {
		super(name, app);
		
		// create worker thread handler
		m_WorkerThreadHandler = this.createWorkerThreadHandler();
		// Every query and delete is posted to this handler, so the source cannot work without one.
		if (m_WorkerThreadHandler == null)
			throw new RuntimeException("No worker thread handler");
	}
	
	
	// Call MediaObtainCallback.onMediaObtained() for specific media.
	private void callOnMediaObtained(@NonNull String mediaId, @Nullable Uri mediaUri, @Nullable Media media) {
		// The callback list is removed before any call, so each waiting callback fires at most
		// once. Callbacks run from the most recently added one.
		List<CallbackHandle<MediaObtainCallback>> handles = m_MediaObtainCallbackHandles.remove(mediaId);
		if (handles != null) {
			if(mediaUri == null && media != null)
				mediaUri = media.getContentUri();
			// Without media, callbacks receive flags of 0.
			long flags = (media != null ? prepareMediaFlagsForCallback(media) : 0);
			for (int i = handles.size() - 1; i >= 0; --i) {
				MediaObtainCallback cb = handles.get(i).getCallback();
				if(cb != null)
					cb.onMediaObtained(this, mediaUri, mediaId, media, flags);
			}
		}
	}
	
	
	/**
	 * Check required permissions of current source is granted to read.
	 * @return True if all permissions are granted.
	 */
	@SuppressWarnings("static-method")
	protected boolean checkRequiredPermissions() {
		// Both full and single syncs refuse to start without read access to external storage.
		return ((Context)this.get(PROP_OWNER)).checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
	
	
	// Add media.
	private void addMedia(@NonNull TData data, @Nullable Set<BaseGroupedDataMedia<TData>> updatingGroupedMedia,
			@Nullable Map<String, Media> resultCreatedMedia, @Nullable Map<Media, Long> resultUpdatedMedia) {
		// create media
		BaseDataMedia<TData> media = this.createMedia(data);
		if (media == null) {
			Log.w(TAG, "createMedia() - Failed to create media with ID : " + this.getMediaId(data));
			return;
		}
		
		// add to table
		if (resultCreatedMedia != null)
			resultCreatedMedia.put(media.getId(), media);
		this.addMedia(media, (resultCreatedMedia == null), this.prepareMediaChangeCallbackFlags(media));
		
		// add to grouped media
		this.addToGroupedMedia(media, updatingGroupedMedia, resultCreatedMedia, resultUpdatedMedia);
	}
	
	
	// Add media to grouped media.
	private void addToBurstGroupedMedia(@NonNull BaseDataMedia<TData> media,
			@Nullable Set<BaseGroupedDataMedia<TData>> updatingGroupedMedia,
			@Nullable Map<String, Media> resultCreatedMedia, @Nullable Map<Media, Long> resultUpdatedMedia) {
		// get grouped media ID
		String burstId = this.getBurstGroupId(media);
		
		// add to grouped media
		this.addToBurstGroupedMedia(media, burstId, updatingGroupedMedia, resultCreatedMedia, resultUpdatedMedia);
	}
	private void addToBurstGroupedMedia(@NonNull BaseDataMedia<TData> media, @Nullable String burstId,
			@Nullable Set<BaseGroupedDataMedia<TData>> updatingGroupedMedia,
			@Nullable Map<String, Media> resultCreatedMedia, @Nullable Map<Media, Long> resultUpdatedMedia) {
		// check parameter
		if (burstId == null)
			return;
		
		// find grouped media
		boolean justCreated = false;
		// The batch map is searched first, so a group created earlier in the same batch is found
		// before it is in the table.
		BaseGroupedDataMedia<TData> groupedMedia = this.getGroupedMedia(burstId, resultCreatedMedia);
		if (groupedMedia == null)
			justCreated = true;
		
		// create grouped media
		if (justCreated) {
			groupedMedia = this.createBurstGroupedMedia(burstId);
			if (groupedMedia == null) {
				Log.e(TAG, "addToBurstGroupedMedia() - Failed to create grouped media with ID : " + burstId);
				return;
			}
			Log.d(TAG, "addToBurstGroupedMedia() - Create grouped media ", groupedMedia);
			if (resultCreatedMedia != null)
				resultCreatedMedia.put(burstId, groupedMedia);
		}
		
		// remove candidate
		else
			m_CandidateMediaToRemove.remove(groupedMedia);
		
		// begin update
		if (updatingGroupedMedia == null || updatingGroupedMedia.add(groupedMedia))
			groupedMedia.startSubMediaUpdate();
		
		// add sub-media
		media.setBurstGroupId(burstId);
		groupedMedia.addSubMedia(media);
		// In batch mode, flags for the same media are ORed into one entry instead of sending an
		// event each time.
		if (resultUpdatedMedia == null)
			this.notifyMediaUpdated(media, this.prepareMediaChangeCallbackFlags(media, Media.FLAG_IS_SUB_MEDIA_CHANGED));
		else {
			Long updateFlags = resultUpdatedMedia.get(media);
			if (updateFlags == null)
				updateFlags =  0L;
			updateFlags |= this.prepareMediaChangeCallbackFlags(media, Media.FLAG_IS_SUB_MEDIA_CHANGED);
			resultUpdatedMedia.put(media, updateFlags);
		}
		
		// add grouped media
		if (justCreated)
			this.addMedia(groupedMedia, (resultCreatedMedia == null), this.prepareMediaChangeCallbackFlags(groupedMedia));
		
		// complete update
		if (updatingGroupedMedia == null)
			groupedMedia.completeSubMediaUpdate();
	}
	private void addToGroupedMedia(@NonNull BaseDataMedia<TData> media,
			@Nullable Set<BaseGroupedDataMedia<TData>> updatingGroupedMedia,
			@Nullable Map<String, Media> resultCreatedMedia, @Nullable Map<Media, Long> resultUpdatedMedia) {
		this.addToBurstGroupedMedia(media, updatingGroupedMedia, resultCreatedMedia, resultUpdatedMedia);
	}
	
	
	/**
	 * Create media object based on given data.
	 * @param data Data.
	 * @return Media object or null if data is not suitable to create media object.
	 */
	@Nullable protected abstract BaseDataMedia<TData> createMedia(@NonNull TData data);
	
	
	/**
	 * Create the Handler with worker thread to perform query and database operations.
	 * @return New Handler with worker thread to perform query and database operations.
	 */
	@NonNull protected abstract Handler createWorkerThreadHandler();
	
	
	/**
	 * Create media group which represents media burst group.
	 * @param groupId Unique ID of media group in current scope.
	 * @return Created media.
	 */
	@Nullable protected BaseGroupedDataMedia<TData> createBurstGroupedMedia(@NonNull String groupId) {
		return new BurstDataMedia<>(this, groupId);
	}
	
	
	// Delete media internally.
	final Handle deleteMedia(Media media, Media.DeletionCallback callback, long flags) {
		// check state
		this.verifyAccess();
		if (!this.isRunningOrInitializing(true))
			return null;
		
		// check parameter
		if (media == null) {
			Log.e(TAG, "deleteMedia() - No media to delete");
			return null;
		}
		if (!this.containsMedia(media)) {
			Log.e(TAG, "deleteMedia() - " + media + " is not contained in media table");
			return null;
		}
		
		// add guaranteed flags
		flags &= ~Media.FLAG_TEMP_OPERATION;
		flags |= this.prepareMediaFlagsForCallback(media);
		
		// setup handle
		final MediaDeletionHandle handle = new MediaDeletionHandle(media, callback, flags);
		
		// callback
		if (callback != null)
			callback.onDeletionStarted(media, flags);
		
		// check temp delete
		if (m_TempDeletedMedia.remove(media))
			Log.v(TAG, "deleteMedia() - Remove ", media, " from temporary deletion collection");
		
		// start deletion
		if (media instanceof BaseDataMedia) {
			final String mediaId = media.getId();
			// The database delete runs on the worker thread, ahead of queued queries. Its result
			// returns at the front of the source's handler queue.
			if (!m_WorkerThreadHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					final boolean result = deleteMedia(mediaId);
					getHandler().postAtFrontOfQueue(new Runnable() {
						@Override
						public void run() {
							onMediaDeleted(handle, result);
						}
					});
				}
			})) {
				Log.e(TAG, "deleteMedia() - Fail to post to worker thread");
				// If posting fails, the callback receives a failure synchronously before the
				// handle is returned.
				this.onMediaDeleted(handle, false);
			}
		}
		else
			this.onMediaDeleted(handle, true);
		
		// complete
		return handle;
	}
	
	
	// Delete media temporarily and notify by event.
	// Event: MediaSource.EVENT_MEDIA_DELETED => when deleting media
	// Event: MediaSource.EVENT_MEDIA_CREATED => when restoring media
	final Handle deleteMediaTemporarily(Media media, Media.DeletionCallback callback, long flags) {
		// check state
		this.verifyAccess();
		if (!this.isRunningOrInitializing(true))
			return null;
		
		// check parameter
		if (media == null) {
			Log.e(TAG, "deleteMediaTemporarily() - No media to delete");
			return null;
		}
		if (!this.containsMedia(media)) {
			Log.e(TAG, "deleteMediaTemporarily() - " + media + " is not contained in media table");
			return null;
		}
		
		// check temp delete
		if (!m_TempDeletedMedia.add(media)) {
			Log.e(TAG, "deleteMediaTemporarily() - " + media + " is already deleted");
			return null;
		}
		
		// add guaranteed flags
		flags |= (prepareMediaFlagsForCallback(media) | Media.FLAG_TEMP_OPERATION);
		
		// callback
		if (callback != null)
			callback.onDeletionStarted(media, flags);
		
		// delete media
		this.notifyMediaDeleted(media, flags);
		
		// callback
		if(callback != null)
			callback.onDeletionCompleted(media, true, flags);
		
		// complete
		return new MediaDeletionHandle(media, callback, flags);
	}
	
	
	/**
	 * Delete media from specific source database.
	 * @param mediaId Media ID.
	 * @return True if operation success.
	 */
	protected abstract boolean deleteMedia(@NonNull String mediaId);
	
	
	/**
	 * Get ID of burst grouped media based on given media.
	 * @param media Data.
	 * @return ID of grouped media or null for not used in any burst groups.
	 */
	@Nullable protected abstract String getBurstGroupId(@NonNull BaseDataMedia<TData> media);
	
	
	/**
	 * Get grouped media based on sub-media.
	 * @return Read-only list of grouped media. Never null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public GroupedMedia[] getGroupedMedia(Media media, long flags) {
		this.verifyAccess();
		
		// check parameter
		if (!(media instanceof BaseDataMedia))
			return new GroupedMedia[0];
		
		// get burst group
		String burstId = this.getBurstGroupId((BaseDataMedia<TData>)media);
		GroupedMedia groupedMedia = this.getGroupedMedia(burstId, null);
		if (groupedMedia != null)
			return new GroupedMedia[]{ groupedMedia };
		
		// not grouped
		return new GroupedMedia[0];
	}
	@Nullable private BaseGroupedDataMedia<TData> getGroupedMedia(@Nullable String groupId,
			@Nullable Map<String, Media> tempCreatedMedia) {
		// check parameter
		if (groupId == null)
			return null;
		
		// find in temporary collection
		BaseGroupedDataMedia<TData> groupedMedia;
		if (tempCreatedMedia != null) {
			groupedMedia = ((BaseGroupedDataMedia<TData>)tempCreatedMedia.get(groupId));
			if (groupedMedia != null)
				return groupedMedia;
		}
		
		// find media in table
		groupedMedia = (BaseGroupedDataMedia<TData>)this.getMedia(groupId, 0);
		return groupedMedia;
	}
	
	
	// Get media for synchronization.
	@Nullable protected BaseDataMedia<TData> getMediaToSync(@NonNull String mediaId, @Nullable TData data, long flags) {
		return (BaseDataMedia<TData>)getMedia(mediaId, flags);
	}
	
	
	// Get media object by ID.
	@Override
	public Handle getMedia(String id, MediaObtainCallback callback, long flags) {
		// check state
		this.verifyAccess();
		if (this.get(PROP_IS_RELEASED))
			return null;
		
		// check parameter
		if (id == null || callback == null)
			return null;
		
		// get existing media
		if ((flags & FLAG_ALWAYS_REFRESH) == 0) {
			Media media = this.getMedia(id, 0);
			if (media != null) {
				// The callback already ran synchronously, so the returned handle has nothing to
				// cancel.
				if (callback != null)
					callback.onMediaObtained(this, media.getContentUri(), id, media, prepareMediaFlagsForCallback(media));
				return new EmptyHandle("GetMedia");
			}
		}
		
		// start synchronizing
		if (!this.syncMedia(id)) {
			Log.e(TAG, "getMedia() - Failed to start synchronization");
			return null;
		}
		
		// add to pending list
		final String finalMediaId = id;
		CallbackHandle<MediaObtainCallback> handle = new CallbackHandle<MediaObtainCallback>("GetMedia", callback, null) {
			@Override
			protected void onClose(int flags) {
				List<CallbackHandle<MediaObtainCallback>> handles = m_MediaObtainCallbackHandles.get(finalMediaId);
				// An empty list is removed so the map holds no IDs without waiting callbacks.
				if(handles != null && handles.remove(this) && handles.isEmpty())
					m_MediaObtainCallbackHandles.remove(finalMediaId);
			}
		};
		List<CallbackHandle<MediaObtainCallback>> handles = m_MediaObtainCallbackHandles.get(id);
		if (handles == null) {
			handles = new ArrayList<>();
			m_MediaObtainCallbackHandles.put(id, handles);
		}
		handles.add(handle);
		return handle;
	}
	
	
	@Override
	protected Iterable<Media> getTempDeletedMedia(MediaType targetMediaType, long flags) {
		if ((flags & FLAG_EXPAND_GROUPED_MEDIA) == 0)
			return new NormalMediaIterable(targetMediaType, m_TempDeletedMedia);
		return new ExpandedMediaIterable(targetMediaType, m_TempDeletedMedia);
	}
	
	
	/**
	 * Get Handler with worker thread to perform query and database operations.
	 * @return Handler with worker thread to perform query and database operations.
	 */
	@Nullable protected Handler getWorkerThreadHandler() {
		return m_WorkerThreadHandler;
	}
	
	
	// Check whether given media is delete temporarily or not.
	@Override
	public boolean isTempDeletedMedia(Media media) {
		return m_TempDeletedMedia.contains(media);
	}
	
	
	// Check whether given media is a sub-media or not.
	@Override
	public boolean isSubMedia(Media media) {
		if (media instanceof BaseDataMedia)
			return ((BaseDataMedia<?>)media).isSubMedia();
		return false;
	}
	
	
	/**
	 * Query specific media data.
	 * @param id ID of media.
	 * @return Data or null data not found or fail to query.
	 */
	@Nullable protected abstract TData queryMedia(@NonNull String id);
	
	
	/**
	 * Query all several kinds of media for synchronization.
	 * @param startPosition Start position of query or null for starting with whole table.
	 */
	protected abstract boolean queryMedia(@NonNull Object token, @Nullable TDataPosition startPosition, @NonNull List<TData> resultList, @NonNull Ref<TDataPosition> endPositionRef);
	
	
	// Called when normal media updated.
	@Override
	protected void notifyMediaUpdated(Media media, long flags) {
		super.notifyMediaUpdated(media, flags);
		if (media instanceof BaseDataMedia) {
			BaseDataMedia<?> rawDataMedia = (BaseDataMedia<?>)media;
			if (rawDataMedia.isSubMedia()) {
				@SuppressWarnings("unchecked")
				BaseGroupedMedia groupedMedia = (BaseGroupedMedia)getMedia(rawDataMedia.getBurstGroupId(), 0);
				// A sub-media update is also passed to its burst group, if that group is in the
				// table.
				if (groupedMedia != null)
					groupedMedia.notifySubMediaUpdated(media, flags);
			}
		}
	}
	
	
	// Prepare flags for media change callback.
	private long prepareMediaChangeCallbackFlags(@Nullable Media media) {
		return prepareMediaChangeCallbackFlags(media, 0);
	}
	private long prepareMediaChangeCallbackFlags(@Nullable Media media, long flags) {
		if (media instanceof BaseDataMedia && ((BaseDataMedia<?>)media).isSubMedia())
			flags |= Media.FLAG_SUB_MEDIA;
		return flags;
	}
	
	
	// Called when querying media data finished.
	private void onMediaQueried(@NonNull String mediaId, @Nullable TData data) {
		// check state
		final boolean isReleased = get(PROP_IS_RELEASED);
		if (isReleased)
			return;
		
		// replace ID if necessary
		String newMediaId = (data != null ? this.getMediaId(data) : null);
		// If the data comes back under a different ID, the old ID is first handled as not found,
		// which removes its media and notifies its waiting callbacks. Processing then continues
		// with the new ID.
		if (newMediaId != null && !newMediaId.equals(mediaId)) {
			onMediaQueried(mediaId, null);
			mediaId = newMediaId;
		}
		
		// find media by ID
		Media media = this.getMediaToSync(mediaId, data, 0);
		
		// add media
		if (media == null) {
			if (data != null) {
				this.addMedia(data, null, null, null);
				media = this.getMedia(mediaId, 0);
				this.callOnMediaObtained(mediaId, null, media);
			}
		}
		
		// update media
		else if (data != null) {
			if (!(media instanceof BaseDataMedia<?>))
				return;
			@SuppressWarnings("unchecked")
			BaseDataMedia<TData> dataMedia = (BaseDataMedia<TData>)media;
			this.updateMedia(dataMedia, data, null, null, null);
			this.callOnMediaObtained(mediaId, null, media);
		}
		
		// remove media
		else {
			// Media is taken out of its burst group before it leaves the table, so the group can
			// be removed when it becomes empty.
			if (media instanceof BaseDataMedia<?>)
				this.removeFromGroupedMedia((BaseDataMedia<TData>)media, null, null, null);
			this.removeMedia(media, true, prepareMediaChangeCallbackFlags(media));
			this.releaseMedia(media);
			this.callOnMediaObtained(mediaId, null, null);
			media = null;
		}
		
		// callback
		this.onMediaSyncCompleted(mediaId, media);
	}
	
	
	/**
	 * Called when whole media table synchronization completed.
	 */
	protected void onMediaSyncCompleted() {
		// do nothing
	}
	
	
	/**
	 * Called when single media synchronization completed.
	 * @param mediaId ID of media to synchronize.
	 * @param media Media synchronized, can be null when media not found or it is just removed.
	 */
	protected void onMediaSyncCompleted(@NonNull String mediaId, @Nullable Media media) {
		// do nothing
	}
	
	
	/**
	 * Called when whole media table synchronization started.
	 */
	protected void onMediaSyncStarted() {
		// do nothing
	}
	
	
	/**
	 * Called when single media synchronization started.
	 * @param mediaId ID of media to synchronize.
	 */
	protected void onMediaSyncStarted(@NonNull String mediaId) {
		// do nothing
	}
	
	
	// Called when activation changed.
	@Override
	protected void onActivated() {
		super.onActivated();
		
		// start pending sync
		if (m_SyncMediaPendingCount > 0)
			this.syncMedia();
	}
	
	
	// Called when media deleted.
	private void onMediaDeleted(final MediaDeletionHandle handle, boolean result) {
		
		// check state
		if (!this.isRunningOrInitializing(true))
			return;
		
		// get media
		Media media = handle.getMedia();
		// Callback flags are computed before removal, while the media is still in the table.
		long flags = this.prepareMediaFlagsForCallback(media);
		
		// report result
		if (!result) {
			Log.e(TAG, "onMediaDeleted() - Fail to delete " + media);
			if(handle.callback != null)
				handle.callback.onDeletionCompleted(media, false, flags);
			return;
		}
		
		// callback
		this.onMediaDeleted(media, result);
		
		// report result
		if (handle.callback != null)
			handle.callback.onDeletionCompleted(media, true, flags);
	}
	
	
	/**
	 * Called when media deleted.
	 * @param media Media.
	 * @param result Operation result.
	 */
	protected void onMediaDeleted(@NonNull Media media, boolean result) {
		
		// perform operation in table
		if(result && this.removeMedia(media, true, this.prepareMediaFlagsForCallback(media))) {
			// Group removal and release happen only if the media was actually in the table, so
			// repeated deletes do not release it twice.
			if (media instanceof BaseDataMedia<?>)
				this.removeFromGroupedMedia((BaseDataMedia<TData>)media, null, null, null);
			this.releaseMedia(media);
		}
	}
	
	
	// Called when querying media data finished.
	private void onMediaQueried(@NonNull Object token, @NonNull List<TData> dataList, 
			@Nullable TDataPosition startPosition, final @Nullable TDataPosition endPosition) {
		// check state
		final boolean isReleased = get(PROP_IS_RELEASED);
		if (isReleased)
			return;
		
		// check token
		if(m_SyncMediaToken != token) {
			Log.w(TAG, "onMediaQueried() - Different tokens, drop data");
			return;
		}
		
		// start querying next chunk
		final boolean isLastChunk = (startPosition != null && startPosition.equals(endPosition));
		if(!isLastChunk) {
			Log.v(TAG, "onMediaQueried() - Start querying next chunk");
			// The next chunk is posted to the worker before this chunk is applied, so the worker
			// can query while the handler thread updates the table.
			m_WorkerThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					queryMediaInternal(token, endPosition);
				}
			});
		}
		
		// setup result
		Map<String, Media> createdMedia = new HashMap<>();
		Map<Media, Long> updatedMedia = new HashMap<>();
		Set<BaseGroupedDataMedia<TData>> updatingGroupedMedia = new HashSet<>();
		
		// update media table
		for (int i = dataList.size() - 1; i >= 0; --i) {
			
			// check
			TData data = dataList.get(i);
			if (data == null)
				continue;
			
			// get media ID
			String mediaId = this.getMediaId(data);
			if (mediaId == null)
				continue;
			
			// find media by ID
			BaseDataMedia<TData> media = this.getMediaToSync(mediaId, data, 0);
			
			// add media
			if (media == null)
				this.addMedia(data, updatingGroupedMedia, createdMedia, updatedMedia);
			
			// update media
			else
				this.updateMedia(media, data, updatingGroupedMedia, createdMedia, updatedMedia);
		}
		
		// dispatch media created event
		for (Media media : createdMedia.values())
			this.notifyMediaCreated(media, this.prepareMediaChangeCallbackFlags(media));
		
		// dispatch media update event
		for (Map.Entry<Media, Long> entry : updatedMedia.entrySet())
			this.notifyMediaUpdated(entry.getKey(), this.prepareMediaChangeCallbackFlags(entry.getKey()) | entry.getValue());
		
		// complete grouped media update
		for (BaseGroupedDataMedia<TData> groupedMedia : updatingGroupedMedia)
			groupedMedia.completeSubMediaUpdate();
		
		// remove old media
		if (isLastChunk) {
			// m_CandidateMediaToRemove started as every media in the table, and each media seen in
			// a chunk was removed from it. What is left was not returned by any chunk, so it is
			// removed and released.
			Log.v(TAG, "onMediaQueried() - Last chunk");
			if (!m_CandidateMediaToRemove.isEmpty()) {
				// The set is copied and cleared before removal, so removing media cannot change
				// the set while it is being walked.
				Media[] oldMedia = m_CandidateMediaToRemove.toArray(new Media[m_CandidateMediaToRemove.size()]);
				m_CandidateMediaToRemove.clear();
				for (int i = oldMedia.length - 1; i >= 0; --i) {
					Media media = oldMedia[i];
					// Only data media are removed here. Other media left in the candidate set are
					// dropped from the set but stay in the table.
					if (media instanceof BaseDataMedia<?>) {
						@SuppressWarnings("unchecked")
						BaseDataMedia<TData> dataMedia = (BaseDataMedia<TData>)media;
						this.removeFromGroupedMedia(dataMedia, null, null, null);
						this.removeMedia(dataMedia, true, prepareMediaChangeCallbackFlags(dataMedia));
						this.releaseMedia(dataMedia);
					}
				}
			}
			// Clearing the token makes any late chunk of this sync be dropped. The table is marked
			// ready only after the last chunk.
			m_SyncMediaToken = null;
			this.setReadOnly(PROP_IS_MEDIA_TABLE_READY, true);
			this.onMediaSyncCompleted();
		}
	}
	
	
	// Start querying media data.
	private void queryMediaInternal(@NonNull final String mediaId) {
		TData data = null;
		try {
			data = queryMedia(mediaId);
		} catch(Throwable ex) {
			Log.e(TAG, "queryMediaInternal() - Unhandled error", ex);
		}
		final TData resultData = data;
		HandlerUtils.postAtFrontOfQueue(this, new Runnable() {
			@Override
			public void run() {
				onMediaQueried(mediaId, resultData);
			}
		});
	}
	private void queryMediaInternal(@NonNull final Object finalToken, @Nullable final TDataPosition finalStartPosition) {
		// The token is checked again on the worker thread, so a superseded sync stops before it
		// runs a query.
		if(m_SyncMediaToken != finalToken)
			return;
		final List<TData> dataList = new ArrayList<>();
		Ref<TDataPosition> endPositionRef = new SimpleRef<>();
		long time = SystemClock.elapsedRealtime();
		try {
			this.queryMedia(finalToken, finalStartPosition, dataList, endPositionRef);
		} catch(Throwable ex) {
			Log.e(TAG, "queryMediaInternal() - Unhandled error", ex);
			// If the query throws before it sets an end position, the end is set to the start.
			// With a non-null start, this makes the chunk count as the last one and the sync
			// finishes.
			if(endPositionRef.get() == null)
				endPositionRef.set(finalStartPosition);
		}
		time = SystemClock.elapsedRealtime() - time;
		Log.v(TAG, "queryMediaInternal() - Take ", time, " ms to query ", dataList.size(), " data");
		// The token may have changed while the query ran, so it is checked again before the result
		// is posted.
		if(m_SyncMediaToken != finalToken) {
			Log.w(TAG, "queryMediaInternal() - Different tokens, drop data");
			return;
		}
		final TDataPosition finalEndPosition = endPositionRef.get();
		Runnable postResult = new Runnable() {
			@Override
			public void run() {
				onMediaQueried(finalToken, dataList, finalStartPosition, finalEndPosition);
			}
		};
		// The first chunk is posted at the front of the handler queue, so initial data reaches the
		// table ahead of other queued work. Later chunks keep normal order.
		if(finalStartPosition == null)
			HandlerUtils.postAtFrontOfQueue(this, postResult);
		else
			HandlerUtils.post(this, postResult);
	}
	
	
	// Release media object.
	private void releaseMedia(@Nullable Media media) {
		if (media instanceof BaseDataMedia<?>)
			((BaseDataMedia<?>)media).release();
		else if (media instanceof BurstDataMedia<?>)
			((BurstDataMedia<?>)media).release();
	}
	
	
	// Remove media from grouped media.
	private void removeFromBurstGroupedMedia(@NonNull BaseDataMedia<TData> media,
			@Nullable Set<BaseGroupedDataMedia<TData>> updatingGroupedMedia,
			@Nullable Map<String, Media> resultCreatedMedia, @Nullable Map<Media, Long> resultUpdatedMedia) {
		// get grouped media ID
		String burstId = this.getBurstGroupId(media);
		
		// remove from grouped media
		this.removeFromBurstGroupedMedia(media, burstId, updatingGroupedMedia, resultCreatedMedia, resultUpdatedMedia);
	}
	private void removeFromBurstGroupedMedia(@NonNull BaseDataMedia<TData> media, @Nullable String burstId,
			@Nullable Set<BaseGroupedDataMedia<TData>> updatingGroupedMedia,
			@Nullable Map<String, Media> resultCreatedMedia, @Nullable Map<Media, Long> resultUpdatedMedia) {
		// check parameter
		if (burstId == null)
			return;
		
		// find grouped media
		BaseGroupedDataMedia<TData> groupedMedia = this.getGroupedMedia(burstId, resultCreatedMedia);
		if (groupedMedia != null) {
			
			// begin update
			if (updatingGroupedMedia != null && updatingGroupedMedia.add(groupedMedia))
				groupedMedia.startSubMediaUpdate();
			
			// remove sub-media
			media.setBurstGroupId(null);
			groupedMedia.removeSubMedia(media);
			
			// remove if need
			if (updatingGroupedMedia == null) {
				// Outside a batch, a group with no sub-media left is removed from the table and
				// released.
				if (groupedMedia.getSubMediaCount() == 0) {
					Log.d(TAG, "removeFromBurstGroupedMedia() - Remove grouped media ", groupedMedia);
					this.removeMedia(groupedMedia, true, prepareMediaChangeCallbackFlags(groupedMedia));
					this.releaseMedia(groupedMedia);
				}
				else
					groupedMedia.completeSubMediaUpdate();
			}
		}
	}
	private void removeFromGroupedMedia(@NonNull BaseDataMedia<TData> media,
			@Nullable Set<BaseGroupedDataMedia<TData>> updatingGroupedMedia,
			@Nullable Map<String, Media> resultCreatedMedia, @Nullable Map<Media, Long> resultUpdatedMedia) {
		this.removeFromBurstGroupedMedia(media, updatingGroupedMedia, resultCreatedMedia, resultUpdatedMedia);
	}
	
	
	// Remove media from table.
	@Override
	protected boolean removeMedia(Media media, boolean notifyDeleted, long mediaDeletedFlags) {
		// Removing media from the table also drops its temporary-deletion state.
		m_TempDeletedMedia.remove(media);
		return super.removeMedia(media, notifyDeleted, mediaDeletedFlags);
	}
	
	
	// Restore temp deleted media and restore event by notify.
	private void restoreTempDeletedMedia(@NonNull MediaDeletionHandle handle) {
		// check state
		this.verifyAccess();
		if (!this.isRunningOrInitializing(true))
			return;
		
		// get media
		Media media = handle.getMedia();
		// Restoring works only while the media is still temporarily deleted. If it was deleted for
		// real or removed, nothing is sent.
		if (!m_TempDeletedMedia.remove(media)) {
			Log.e(TAG, "restoreTempDeletedMedia() - Media is not contained in temporary collection");
			return;
		}
		
		// restore
		long flags = handle.getFlags() | Media.FLAG_TEMP_OPERATION;
		this.notifyMediaCreated(media, flags);
	}
	
	
	/**
	 * Start synchronizing whole media table.
	 * @return Whether synchronization started or not.
	 */
	protected boolean syncMedia() {
		// check state
		this.verifyAccess();
		if (this.get(PROP_IS_RELEASED))
			return false;
		
		// check permission
		if(!this.checkRequiredPermissions()) {
			Log.w(TAG, "syncMedia() - Wait for required permissions");
			return false;
		}
		
		// check activation
		if (!this.get(PROP_IS_ACTIVE)) {
			// While the source is inactive, full syncs are counted instead of run. The 15th
			// pending call runs anyway. For example, calls 1 to 14 return false and call 15
			// proceeds.
			++m_SyncMediaPendingCount;
			if(m_SyncMediaPendingCount < MAX_SYNC_MEDIA_PENDING_ACTIVATION) {
				Log.v(TAG, "syncMedia() - Wait for activation, pending count : ", m_SyncMediaPendingCount);
				return false;
			}
			Log.v(TAG, "syncMedia() - Too many pending synchronization");
		}
		final Object token = new Object();
		
		// prepare to synchronize whole media table
		m_CandidateMediaToRemove.clear();
		// Every current media starts as a removal candidate. Chunks clear the ones they still
		// find.
		m_CandidateMediaToRemove.addAll(this.getMedia());
		// A new token makes any running sync drop its remaining chunks.
		m_SyncMediaToken = token;
		// The pending count is reset only when a full sync actually starts, including the forced
		// start after too many deferrals.
		m_SyncMediaPendingCount = 0;
		Log.v(TAG, "syncMedia() - Media count : ", m_CandidateMediaToRemove.size());
		
		// start querying in worker thread
		if(m_WorkerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				queryMediaInternal(token, null);
			}
		})) {
			// start synchronizing
			this.onMediaSyncStarted();
			return true;
		}
		Log.e(TAG, "syncMedia() - Fail to start full media synchronization");
		return false;
	}
	
	
	/**
	 * Start synchronizing single media.
	 * @param mediaId ID of media to synchronize.
	 * @return Whether synchronization started or not.
	 */
	protected boolean syncMedia(@NonNull final String mediaId) {
		// check state
		if (mediaId == null)
			return false;
		this.verifyAccess();
		if (this.get(PROP_IS_RELEASED))
			return false;
		
		// check permission
		if(!this.checkRequiredPermissions()) {
			Log.w(TAG, "syncMedia() - Wait for required permissions");
			return false;
		}
		
		// query media
		if(m_WorkerThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				queryMediaInternal(mediaId);
			}
		})) {
			this.onMediaSyncStarted(mediaId);
			return true;
		}
		Log.e(TAG, "syncMedia() - Fail to start single media synchronization");
		return false;
	}
	
	
	// Update existing media.
	private void updateMedia(@NonNull BaseDataMedia<TData> media, @NonNull TData data,
			@Nullable Set<BaseGroupedDataMedia<TData>> updatingGroupedMedia,
			@Nullable Map<String, Media> resultCreatedMedia, @Nullable Map<Media, Long> resultUpdatedMedia) {
		
		// remove candidate
		m_CandidateMediaToRemove.remove(media);
		
		// update media
		long updateFlags = media.update(data);
		if (updateFlags != 0) {
			Log.d(TAG, "updateMedia() - Update ", media);
			
			// dispatch media updated event
			if (resultUpdatedMedia != null)
				resultUpdatedMedia.put(media, updateFlags);
			else
				this.notifyMediaUpdated(media, this.prepareMediaChangeCallbackFlags(media, updateFlags));
			
			// remove from old grouped
			String oldBurstId = media.getBurstGroupId();
			String newBurstId = this.getBurstGroupId(media);
			// The media moves between groups when its burst ID changes, including from none to
			// some. When it goes from some to none, removal happens and the add step returns early
			// on the null ID.
			if ((oldBurstId != null && !oldBurstId.equals(newBurstId)) || (oldBurstId == null && newBurstId != null)) {
				this.removeFromBurstGroupedMedia(media, oldBurstId, updatingGroupedMedia, resultCreatedMedia, resultUpdatedMedia);
				this.addToBurstGroupedMedia(media, newBurstId, updatingGroupedMedia, resultCreatedMedia, resultUpdatedMedia);
			}
			else if (oldBurstId != null) {
				BaseGroupedDataMedia<TData> groupedMedia = this.getGroupedMedia(oldBurstId, resultCreatedMedia);
				if (groupedMedia != null)
					groupedMedia.notifySubMediaUpdated(media, updateFlags);
			}
		}
	}
}
