package com.ixlalor.gallery2.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixlalor.base.Handle;
import com.ixlalor.gallery2.media.Media;

/**
 * Cloud media.
 */
public interface CloudMedia extends Media
{
	/**
	 * Indicates that value of {@link #getLocalMediaStoreId()} changed.
	 */
	static final long FLAG_LOCAL_MEDIA_STORE_ID_CHANGED = FLAGS_GROUP.nextLongFlag();
	/**
	 * Indicates that value of {@link #getLocalRecycleId()} changed.
	 */
	static final long FLAG_LOCAL_RECYCLE_ID_CHANGED = FLAGS_GROUP.nextLongFlag();
	/**
	 * Indicates that value of {@link #getUploadState()} changed.
	 */
	static final long FLAG_UPLOAD_STATE_CHANGED = FLAGS_GROUP.nextLongFlag();
	

	
	/**
	 * Identifier of this media on the cloud side; it is never null.
	 */
	@NonNull
	String getCloudMediaId();
	
	/**
	 * Download main file of the cloud media.
	 * 
	 * @return Handle of downloading.
	 */
	@NonNull
	Handle downloadFile();
	
	/**
	 * Get the id in Media Store which points to the local media corresponding to the cloud media.
	 * @return {@link Long}.
	 */
	long getLocalMediaStoreId();
	
	/**
	 * The recycle-side counterpart of getLocalMediaStoreId(); a change in it is reported through
	 * FLAG_LOCAL_RECYCLE_ID_CHANGED.
	 */
	long getLocalRecycleId();
	
	/**
	 * @return The path of the directory where the original file locates.
	 */
	@Nullable
	String getSourceDirectoryPath();
	
	/**
	 * @return The device ID where the original file locates.
	 */
	@Nullable
	String getSourceDeviceId();
	
	/**
	 * @return The relative path of the file in source device. Otherwise, {@code null} will be returned.
	 */
	@Nullable
	String getSourceFilePath();
	
	/**
	 * @return {@code true} if the media is recycled.
	 */
	boolean isRecycled();
	
	/**
	 * Get state of uploading(the media is a local media)
	 * 
	 * @return Cloud media uploading state.
	 */
	@NonNull
	UploadState getUploadState();
	
	/**
	 * @return Progress of downloading.
	 */
	float getDownloadingProgress();
	
	
	/**
	 * State of cloud media uploading.
	 */
	public enum UploadState
	{
		/**
		 * Cloud media has not been uploaded yet and is in pending.
		 */
		PENDING,
		/**
		 * Cloud media is being uploading.
		 */
		UPLOADING,
		/**
		 * Cloud media has been uploaded yet.
		 */
		UPLOADED,
		/**
		 * Cloud media error.
		 */
		ERROR,
	}
}
