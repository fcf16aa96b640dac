/*
 * Saves a finished video capture, either to a plain file or to a MediaStore content URI that comes
 * with an optional file descriptor, by overriding the hooks of AbstractMediaSavingTask.
 * onGenerateFileForWritingData resolves the target file and, in URI mode, also reports the pending
 * URI. onWriteData and onUpdateMediaStore both branch on whether a pending URI is passed in. In
 * URI mode they close the descriptor, clear the pending flag and remove zero-byte entries. In file
 * mode they check the file and register it with the media scanner.
 */
package com.ixlalor.camera.io

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore

import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.camera.OnePlusCameraApp
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.io.Path

import java.io.File

/**
 * Video saving task.
 */
internal class VideoSavingTask : AbstractMediaSavingTask
{
	// Constructor: A constructor used for saving video to a given file path.
	constructor(onePlusCameraApp: OnePlusCameraApp, storage: Storage, captureHandle: VideoCaptureController.CaptureHandle, filePath: String, captureSummary: CaptureSummary?, mediaIndex: Int) :
		this(onePlusCameraApp, storage, captureHandle, File(filePath), null, null, captureSummary, mediaIndex)
	
	// Constructor: A constructor used for saving video by a given URI and its file descriptor.
	constructor(onePlusCameraApp: OnePlusCameraApp, storage: Storage, captureHandle: VideoCaptureController.CaptureHandle, contentUri: Uri, fileDescriptor: ParcelFileDescriptor?, captureSummary: CaptureSummary?, mediaIndex: Int) : 
		this(onePlusCameraApp, storage, captureHandle, null, fileDescriptor, contentUri, captureSummary, mediaIndex)
	
	// Constructor.
	private constructor(onePlusCameraApp: OnePlusCameraApp, storage: Storage, captureHandle: VideoCaptureController.CaptureHandle, videoFile: File?, videoFileDescriptor: ParcelFileDescriptor?, videoContentUri: Uri?, captureSummary: CaptureSummary?, mediaIndex: Int) : 
		super(onePlusCameraApp, storage, captureHandle, captureSummary, mediaIndex)
	{
		// initialize
		this.videoFile = videoFile
		// The public constructors set either videoFile, or the content URI plus a possibly null
		// descriptor, never both.
		this.videoFileDescriptor = videoFileDescriptor
		this.videoContentUri = videoContentUri
	}
	
	
	// Private fields
	private val videoFile: File?
	private val videoFileDescriptor: ParcelFileDescriptor?
	private val videoContentUri: Uri?
	
	
	// Generate file for writing data.
	@AccessOnWorkerThread
	override fun onGenerateFileForWritingData(fileRef: Ref<File>, pendingContentUriRef: Ref<Uri>): Boolean 
	{
		// check content URI
        val videoContentUri = this.videoContentUri
        // The content URI takes precedence, and in this mode videoFile is null.
        if (videoContentUri != null) 
		{
                // extract file name and let MediaProvider generate path of file
                pendingContentUriRef.set(videoContentUri)
                
                // query relative path including pending file
                val queryBundle: Bundle = Bundle()
                // Pending rows are hidden from queries by default, so on R and later they are
                // included through a query argument in the bundle; older versions wrap the URI
                // with setIncludePending instead.
                var queryUri: Uri = videoContentUri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 
				{
                    queryBundle.putInt("android:query-arg-match-pending", MediaStore.MATCH_INCLUDE)
                } 
				else 
				{
                    queryUri = MediaStore.setIncludePending(videoContentUri)
                }
                
                // open cursor on video content URI
				val columns: Array<String> = arrayOf(MediaStore.Video.Media.RELATIVE_PATH, MediaStore.Video.Media.DISPLAY_NAME)
                // Only the first row is used, and a null cursor falls through to the failure path
                // below.
                onePlusCameraApp.context.contentResolver.query(queryUri, columns, queryBundle, null)?.use { cursor: Cursor -> 
					if (cursor.moveToNext()) 
					{
                        // Column indexes follow the columns array: 0 is RELATIVE_PATH and 1 is
                        // DISPLAY_NAME, and both are joined under the storage root directory.
                        val videoFilePath: String = Path.combine(storage.directory.absolutePath, cursor.getString(0), cursor.getString(1))
                        Log.d(TAG, "onGenerateFileForWritingData() - File path of $videoContentUri is $videoFilePath")
                        fileRef.set(File(videoFilePath))
                        return true
                    }
                }
                // This is reached when the cursor is null or empty, and pendingContentUriRef has
                // already been filled before false is returned.
                Log.e(TAG, "onGenerateFileForWritingData() - Failed to query file path of $videoContentUri")
                return false
        }
        
        // save to specific file
        fileRef.set(this.videoFile)
        return true
    }
	
	
	// Update media store.
    @AccessOnWorkerThread
    override fun onUpdateMediaStore(file: File?, pendingContentUri: Uri?, resultRef: Ref<Uri>): Boolean 
	{
        var sucessful = true
        // This only scans when a file is known, so it yields null for a null file.
        val scanFile: () -> Uri? = { file?.let { scanFileByMediaScanner(file.absolutePath, "video/*") } }
		
        if (pendingContentUri != null) 
		{
            // update 'pending' field of URI
            val contentValues: ContentValues = ContentValues()
            // Clearing IS_PENDING publishes the entry, and the result URI is set only when the
            // update affects at least one row.
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
            if (onePlusCameraApp.context.contentResolver.update(pendingContentUri, contentValues, null, null) > 0) {
                scanFile()
                resultRef.set(pendingContentUri)
                sucessful = true
            } else {
                sucessful = false
            }
			
            // check file size in MediaStore (0 byte will occurred if it saves file via FileDescriptor)
            try {
                // This can overturn the earlier result: a zero-byte entry is deleted and gives
                // false, even if resultRef was already set. A null descriptor keeps the previous
                // value.
                sucessful = onePlusCameraApp.context.contentResolver.openFileDescriptor(pendingContentUri, "r")?.use { fd -> 
					// delete empty file
                    if (fd.statSize <= 0) {
                        Log.w(TAG, "onUpdateMediaStore() - Delete empty file $pendingContentUri")
                        if (onePlusCameraApp.context.contentResolver.delete(pendingContentUri, null, null) < 1) {
                            Log.w(TAG, "onUpdateMediaStore() - Unable to delete empty file $pendingContentUri")
                        }
                        false
                    } else {
                        sucessful
                    }
                } ?: run {
                    Log.e(TAG, "onUpdateMediaStore() - Unable to check file size of $pendingContentUri")
                    sucessful
                }
            } catch (ex: Throwable) {
                // When the check throws, sucessful keeps the value from the pending update.
                Log.e(TAG, "onUpdateMediaStore() - Unable to check file size of $pendingContentUri", ex)
            }
        } else {
            // In file mode, success means the media scanner returned a URI.
            resultRef.set(scanFile())
            sucessful = resultRef.get() != null
        }
        return sucessful
    }
	
	
	// Close video file descriptor if needed, or check the target file.
	@AccessOnWorkerThread
	override fun onWriteData(file: File?, pendingContentUri: Uri?): Boolean 
	{
		var result = true
        // In URI mode this returns true even when there is no descriptor to close.
        if (pendingContentUri != null) 
		{
            // close video file descriptor
            this.videoFileDescriptor?.let { videoFileDescriptor -> 
				Log.w(TAG, "onWriteData() - Close file descriptor")
				try 
				{
					// Exceptions from close are ignored, so a failed close does not change the
					// result.
					videoFileDescriptor.close()
				} 
				catch (ex: Throwable) {}
			}
        } 
		else 
		{
            // sanity check for file
            if (file == null) {
                // This is the only failing case, and it applies only when neither a file nor a
                // pending URI is available.
                result = false
            }
        }
        
        return result
	}
}
