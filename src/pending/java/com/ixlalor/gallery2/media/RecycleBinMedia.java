package com.ixlalor.gallery2.media;

import android.support.annotation.NonNull;

import com.ixlalor.base.Handle;

/**
 * RecycleBinMedia interface.
 */
public interface RecycleBinMedia
{
	/**
	 * Flag indicating that the expiration time has changed.
	 */
	public static final long FLAG_EXPIRE_TIME_CHANGED = Media.FLAGS_GROUP.nextLongFlag();
	
	/**
	 * Get date when the media is expired (removed permanently from recycle bin)
	 * @return UTC time as milliseconds since January 1, 1970
	 */
	long getExpirationTime();
	
	/**
	 * Restore media from recycle bin.
	 * @param callback Callback when start / completed / cancelled restoring.
	 * @param flags Restoring flags.
	 * @return Restoring task.
	 */
	Handle restore(RestoringCallback callback, int flags);
	
	
	/**
	 * Restoring callback.
	 */
	public abstract class RestoringCallback
	{
		/**
		 * Called when restoring is cancelled.
		 * @param media Media to restore.
		 * @param flags Restoring flags.
		 */
		public void onRestoringCancelled(@NonNull Media media, long flags)
		{}
		
		/**
		 * Called when restoring is completed (either success or failure).
		 * @param media Media to restore.
		 * @param success True if restoring is successful, false if failed.
		 * @param flags Restoring flags.
		 */
		public void onRestoringCompleted(@NonNull Media media, boolean success, long flags)
		{}
		
		/**
		 * Called when restoring started.
		 * @param media Media to restore.
		 * @param flags Restoring flags.
		 */
		public void onRestoringStarted(@NonNull Media media, long flags)
		{}
	}
}
