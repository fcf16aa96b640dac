package com.ixlalor.camera.io

import android.content.ContentValues
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.CaptureHandle
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.OnePlusCameraApp
import com.ixlalor.camera.io.MediaSavingTask.Companion.FEATURE_PROFILE_PERFORMANCE
import com.ixlalor.camera.io.MediaSavingTask.Companion.FEATURE_TRACE_STATE
import com.ixlalor.camera.io.MediaSavingTask.Companion.PROP_MEDIA_SIZE_IN_BYTES
import com.ixlalor.camera.io.MediaSavingTask.Companion.PROP_STATE
import com.ixlalor.camera.io.MediaSavingTask.State
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.threading.DispatcherBaseObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Base implementation of [MediaSavingTask].
 */
abstract class AbstractMediaSavingTask(onePlusCameraApp: OnePlusCameraApp, storage: Storage, captureHandle: CaptureHandle?, captureSummary: CaptureSummary?, mediaIndex: Int = 0) : DispatcherBaseObject(), MediaSavingTask {

	companion object {

		/**
		 * Generate default date time string from given timestamp.
		 * @param time Timestamp to generate date time in milliseconds.
		 * @return Date time string.
         */
		@ThreadSafe
		fun generateDefaultDateTimeString(time: Long) : String {
			return DATE_TIME_FORMAT.format(Date(time))
		}

		// Private constants.
		private val DATE_TIME_FORMAT = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
		/**
		 * Each stage has its own single-thread executor shared by all tasks. Within a stage, tasks
		 * run one at a time in submit order, while one task's writing can overlap another task's
		 * media store update.
		 */
		private val UPDATING_MEDIA_STORE_EXECUTOR = Executors.newSingleThreadExecutor()
		private val PREPARATION_EXECUTOR = Executors.newSingleThreadExecutor()
		private val WRITING_DATA_EXECUTOR = Executors.newSingleThreadExecutor()
	} // Companion

	/**
	 * Initialize new [AbstractMediaSavingTask] instance.
	 * @param onePlusCamera [OnePlusCamera] instance.
	 * @param storage Designated storage.
	 * @param captureHandle The CaptureHandle object for media data preparation.
	 * @param captureSummary Summary of the capture.
	 * @param mediaIndex Index of media item in whole captured session.
	 */
	constructor(onePlusCamera: OnePlusCamera, storage: Storage, captureHandle: CaptureHandle?, captureSummary: CaptureSummary?, mediaIndex: Int = 0) : this(onePlusCamera.application, storage, captureHandle, captureSummary, mediaIndex)

	// Private fields.
	private var internalContentUri: Uri? = null
	private var internalFile: File? = null
	private var internalPendingContentUri: Uri? = null
	override val storage: Storage
	override val captureHandle: CaptureHandle?
	override val mediaIndex: Int

	/**
	 * Get OnePlusCameraApp instance.
	 * @return OnePlusCameraApp instance.
     */
	val onePlusCameraApp: OnePlusCameraApp
	@ThreadSafe
	open override val isRaw = false
	@ThreadSafe
	open override val isServiceMode = false
	@ThreadSafe
	open override val isTemporaryMedia = false
	val captureSummary: CaptureSummary?

	// Initialize.
	init {
		this.onePlusCameraApp = onePlusCameraApp
		this.captureHandle = captureHandle
		this.captureSummary = captureSummary
		this.storage = storage
		this.mediaIndex = mediaIndex
		// State logging is optional, but media size logging is always enabled.
		if (FEATURE_TRACE_STATE.isTrue)
			this.enablePropertyLogs(PROP_STATE, 1)
		this.enablePropertyLogs(PROP_MEDIA_SIZE_IN_BYTES, 1)
	}

	/**
	 * Cancel task execution. A task which is writing data or updating media store is cancelled
	 * when that step completes, a task in any other unfinished state is cancelled at once.
	 * @return True if cancellation will be operated, false otherwise.
	 */
	@AccessOnDependencyThread
	override fun cancel(): Boolean {
		this.verifyAccess()
		when (this.state) {
			State.COMPLETED, State.CANCELLING, State.CANCELLED, State.ERROR -> {
				Log.w(TAG, "cancel() - State is ${this.state}")
				return false
			}
			State.WRITING_DATA, State.UPDATING_MEDIA_STORE -> {
				Log.w(TAG, "cancel() - Cancel when ${this.state} completes")
				return this.setReadOnlyAndCheckFinalValue(PROP_STATE, State.CANCELLING)
			}
			else -> {
				Log.w(TAG, "cancel() - Cancel in ${this.state}")
				if (!this.setReadOnlyAndCheckFinalValue(PROP_STATE, State.CANCELLING))
					return false
				this.completeCancellation()
				return true
			}
		}
	}

	/**
	 * Complete cancellation.
     */
	@ThreadSafe
	private fun completeCancellation() {
		// State changes only on the dependency thread. A call from any other thread is re-posted
		// there and returns at once.
		if (!this.isDependencyThread) {
			this.dispatcher.post { this.completeCancellation() }
			return
		}
		// Only a task that is still CANCELLING becomes CANCELLED, so a repeated call does nothing.
		if (this.state != State.CANCELLING)
			return
		this.setReadOnly(PROP_STATE, State.CANCELLED)
	}

	/**
	 * Complete preparation.
	 * @param success True if preparation is completed successfully, false otherwise.
	 * @return Whether state has been changed to [State.READY_FOR_WRITING_DATA] or not.
     */
	@ThreadSafe
	protected fun completePreparation(success: Boolean) : Boolean {
		if (!this.isDependencyThread) {
			var completed = false
			// From a worker thread this blocks for up to 5000 ms while the call runs on the
			// dependency thread. If that wait ends before the call has run, the result stays
			// false.
			this.dispatcher.invoke(5000L) { completed = this.completePreparation(success) }
			return completed
		}

		// check state
		if (this.state != State.PREPARING)
			return false

		// complete
		return this.setReadOnlyAndCheckFinalValue(PROP_STATE, State.READY_FOR_WRITING_DATA)
	}

	/**
	 * Notify new state when updating media store completed.
     */
	@AccessOnDependencyThread
	internal fun completeUpdatingMediaStore(contentUri: Uri?) {
        // If a cancel arrived while the update was running, the cancellation finishes here, even
        // if the update succeeded, and the content URI is dropped.
        when (this.state) {
			State.CANCELLING -> {
				Log.w(TAG, "completeUpdatingMediaStore() - Cancelled")
				this.completeCancellation()
			}

			State.UPDATING_MEDIA_STORE -> {
				// A null URI counts as failure, even when onUpdateMediaStore() returned true but
				// left the reference empty.
				if (contentUri != null) {
					Log.v(TAG, "completeUpdatingMediaStore() - Content URI: ${contentUri}")
					this.internalContentUri = contentUri
					this.setReadOnly(PROP_STATE, State.COMPLETED)
				} else {
					Log.e(TAG, "completeUpdatingMediaStore() - Failed")
					this.setReadOnly(PROP_STATE, State.ERROR)
				}
			}

			else -> Log.w(TAG, "completeUpdatingMediaStore() - State is ${this.state}")
		}
	}

	/**
	 * Notify new state when writing data completed.
     */
	@AccessOnDependencyThread
	internal fun completeWritingData(success: Boolean, file: File?, pendingContentUri: Uri?) {
        // The file and the pending URI are kept only on success in WRITING_DATA, because
        // updateMediaStore() later reads them from these fields.
        when (this.state) {
			State.CANCELLING -> {
				Log.w(TAG, "completeWritingData() - Cancelled")
				this.completeCancellation()
			}

			State.WRITING_DATA -> {
				if (success) {
					this.internalFile = file
					this.internalPendingContentUri = pendingContentUri
					this.setReadOnly(PROP_STATE, State.READY_FOR_UPDATING_MEDIA_STORE)
				} else
					this.setReadOnly(PROP_STATE, State.ERROR)
			}

			else -> Log.w(TAG, "completeWritingData() - State is ${this.state}")
		}
	}

	// Content URI.
	@ThreadSafe
	override val contentUri: Uri?
		get() = this.internalContentUri

	// File.
	@ThreadSafe
	override val filePath: String?
		get() = this.internalFile?.absolutePath

	/**
	 * Called on worker thread to prepare for writing data.
	 * @return Whether preparation is completed successfully or not.
     */
	@AccessOnWorkerThread
	@Throws(Throwable::class)
	protected open fun onPrepare() : Boolean {
		// The default counts preparation as done at once. On this worker thread the call blocks on
		// the dispatcher, and the result posted afterwards finds the state already
		// READY_FOR_WRITING_DATA and is ignored.
		return this.completePreparation(true)
	}

	/**
	 * Called on worker thread to generate file to write data.
	 * @param fileRef Reference for returning result file, i.e. a temporary file to write to.
	 * @param pendingContentUriRef Reference for returning pending content URI.
	 * @return Whether file generated successfully or not.
     */
	@AccessOnWorkerThread
	@Throws(InterruptedException::class)
	protected abstract fun onGenerateFileForWritingData(fileRef: Ref<File>, pendingContentUriRef: Ref<Uri>) : Boolean

	/**
	 * Called on worker thread to update media store.
	 * @param file File which is already generated.
	 * @param pendingContentUri Pending URI of media file.
	 * @param resultRef Reference for returning result.
	 * @return Whether media store updated successfully or not.
     */
	@AccessOnWorkerThread
	@Throws(Throwable::class)
	protected abstract fun onUpdateMediaStore(file: File?, pendingContentUri: Uri?, resultRef: Ref<Uri>) : Boolean

	/**
	 * Called on worker thread to write data into file.
	 * @param file File to write.
	 * @param pendingContentUri Pending content URI of media file.
	 * @return Whether writing file successfully or not.
     */
	@AccessOnWorkerThread
	@Throws(Throwable::class)
	protected abstract fun onWriteData(file: File?, pendingContentUri: Uri?) : Boolean

	/**
	 * Start preparation for writing data.
	 * @return Whether preparation started successfully or not.
     */
	@AccessOnDependencyThread
	override fun prepare() : Boolean {
		this.verifyAccess()

		// check state
		if (this.state != State.INITIALIZING)
			return false

		// update state
		if (!this.setReadOnlyAndCheckFinalValue(PROP_STATE, State.PREPARING)) {
			Log.w(TAG, "prepare() - Interrupted")
			return false
		}

		// run executor
		PREPARATION_EXECUTOR.submit {
			// check state
			var continuePreparing = false
			// Re-checks the state on the dependency thread, because the task may have been
			// cancelled between submit() and the point where this executor picks it up.
			this.dispatcher.invoke {
				if (this.state != State.PREPARING)
					return@invoke
				continuePreparing = true
			}
			if (!continuePreparing) {
				Log.w(TAG, "prepare() - Interrupted")
				return@submit
			}

			// call abstract method
			try {
				val startTime = if (FEATURE_PROFILE_PERFORMANCE.isTrue) SystemClock.elapsedRealtime() else 0L
				Log.w(TAG, "prepare() - Start preparation")
				val result = this.onPrepare()
				if (FEATURE_PROFILE_PERFORMANCE.isTrue)
					Log.p(TAG, "prepare() - Complete preparation in ${SystemClock.elapsedRealtime() - startTime} ms")
				else
					Log.w(TAG, "prepare() - Complete preparation")
				// The state check and transition must happen on the dependency thread, so the
				// result is posted instead of being applied here. Posting also lets a cancel that
				// arrived meanwhile win, since completePreparation() ignores any state other than
				// PREPARING.
				this.dispatcher.post(result) { this.completePreparation(it) }
			} catch (e: Throwable) {
				Log.e(TAG, "prepare() - Error occurred while writing data", e)
				this.dispatcher.post(false) { this.completePreparation(it) }
			}
		}

		// success
		return true
	}

	/**
	 * Prepare directory for putting media file.
	 * @return The directory for putting media file.
     */
	@AccessOnWorkerThread
	protected open fun prepareCameraDirectory() : File? {
		// mkdirs() returns false when the directory already exists, so success is judged by
		// isDirectory instead.
		val cameraDir = File("${this.storage.directory.absolutePath}/DCIM/Camera")
		cameraDir.mkdirs()
		return if (!cameraDir.isDirectory) null else cameraDir
	}

	/**
	 * Rename file which have been added to media store.
	 * @param srcContentUri Content URI to rename.
	 * @param destFileName New file name.
	 * @return Whether file renamed successfully or not.
     */
	@ThreadSafe
	protected fun renameFile(srcContentUri: Uri, destFileName: String) : Boolean {
		// A document URI is required because DocumentsContract renames through the documents
		// provider and does not use the media store URI directly.
		val documentUri = MediaStore.getDocumentUri(this.onePlusCameraApp.context, srcContentUri)
		if (documentUri == null) {
			Log.e(TAG, "renameFile() - Failed to get document URI for $srcContentUri")
			return false
		}
		try {
			return if (DocumentsContract.renameDocument(this.onePlusCameraApp.context.contentResolver, documentUri, destFileName) != null) {
				true
			} else {
				Log.e(TAG, "renameFile() - Failed to rename $srcContentUri to $destFileName")
				false
			}
		} catch (e: Throwable) {
			Log.e(TAG, "renameFile() - Failed to rename $srcContentUri to $destFileName", e)
			return false
		}
	}

	/**
	 * Rename file by update [MediaStore].
	 * @param mediaType Media type which should be one of [MediaType.PHOTO] and [MediaType.VIDEO].
	 * @param srcFile Source file to rename.
	 * @param destFile Destination file after rename.
	 * @return Whether renamed successfully or not.
     */
	@ThreadSafe
	protected fun renameFile(mediaType: MediaType, srcFile: File, destFile: File) : Boolean {
		val contentUri = when (mediaType) {
			MediaType.PHOTO -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
			MediaType.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
			else -> {
				Log.e(TAG, "renameFile() - Unsupported media type: $mediaType")
				return false
			}
		}
		// Equal paths count as already renamed, with no file or media store change.
		if (srcFile == destFile)
			return true
		Log.d(TAG, "renameFile() - Rename ${srcFile.absolutePath} to ${destFile.absolutePath}")
		// The file on disk is renamed before the media store row. If the row update fails or finds
		// nothing, this only logs and still returns true.
		if (!srcFile.renameTo(destFile)) {
			Log.e(TAG, "renameFile() - Failed to rename ${srcFile.absolutePath} to ${destFile.absolutePath}")
			return false
		}
		this.onePlusCameraApp.context.contentResolver.acquireUnstableContentProviderClient(contentUri)?.use { contentProviderClient ->
			try {
				val values = ContentValues()
				values.put(MediaStore.MediaColumns.DATA, destFile.absolutePath)
				// Matches the row by its old absolute DATA path, so the row must have been
				// recorded with exactly srcFile.absolutePath.
				if (contentProviderClient.update(contentUri, values, "${MediaStore.MediaColumns.DATA}=?", arrayOf(srcFile.absolutePath)) == 0)
					Log.w(TAG, "renameFile() - No data found in media store")
			} catch (e: Throwable) {
				Log.e(TAG, "renameFile() - Failed to update media store", e)
			}
		} ?: Log.e(TAG, "renameFile() - Failed to acquire content provider client for $contentUri")
		return true
	}

	/**
	 * Scan file by [MediaScannerConnection].
	 * @param filePath Absolute file path.
	 * @param mimeType MIME type.
	 * @return Result content URI.
	 */
	@AccessOnWorkerThread
	protected fun scanFileByMediaScanner(filePath: String, mimeType: String) : Uri? {
		// Returns null on the dependency thread, because this method blocks until the media
		// scanner calls back.
		if (this.isDependencyThread)
			return null
		val lock = Object()
		synchronized(lock) {

			// scan file
			Log.d(TAG, "scanFileByMediaScanner() - Scanning $filePath")
			val resultRef = SimpleRef<Uri>()
			MediaScannerConnection.scanFile(this.onePlusCameraApp.context, arrayOf(filePath), arrayOf(mimeType)) { _, contentUri ->
				Log.d(TAG, "scanFileByMediaScanner() - Scan completed")
				synchronized(lock) {
					resultRef.set(contentUri)
					lock.notifyAll()
				}
			}
			// Blocks this worker thread until the scan callback stores the URI and calls
			// notifyAll(). The callback must take the same lock, and it can only do so once wait()
			// releases it, so a notify cannot be missed between scanFile() and wait(). The wait
			// has no timeout, so a scan whose callback never runs keeps this thread blocked.
			lock.wait()
			return resultRef.get()
		}
	}

	/**
	 * Get string representation of this instance.
	 * @return String which represent this instance.
     */
	override fun toString() = "${this.javaClass.simpleName} [${this.hashCode()}]"

	/**
	 * Update [MediaStore] for saving final file.
	 * @return Whether updating media store started successfully or not.
     */
	@AccessOnDependencyThread
	override fun updateMediaStore() : Boolean {
		this.verifyAccess()

		// check state
		if (this.state != State.READY_FOR_UPDATING_MEDIA_STORE)
			return false

		// update state
		if (!this.setReadOnlyAndCheckFinalValue(PROP_STATE, State.WAITING_FOR_UPDATING_MEDIA_STORE)) {
			Log.w(TAG, "updateMediaStore() - Interrupted")
			return false
		}

		// save params
		val file = this.internalFile
		val pendingContentUri = this.internalPendingContentUri

		// run executor
		UPDATING_MEDIA_STORE_EXECUTOR.submit {
			// check state
			var continueUpdating = false
			// WAITING_FOR_UPDATING_MEDIA_STORE marks a queued job and UPDATING_MEDIA_STORE marks a
			// running job. The switch happens here, on the dependency thread, so a cancel made
			// while the job is queued stops it before onUpdateMediaStore() runs.
			this.dispatcher.invoke {
				// update state
				if (this.state != State.WAITING_FOR_UPDATING_MEDIA_STORE)
					return@invoke
				if (!this.setReadOnlyAndCheckFinalValue(PROP_STATE, State.UPDATING_MEDIA_STORE))
					return@invoke
				continueUpdating = true
			}
			if (!continueUpdating) {
				Log.w(TAG, "updateMediaStore() - Interrupted")
				return@submit
			}

			// call abstract method
			try {
				val startTime = if (FEATURE_PROFILE_PERFORMANCE.isTrue) SystemClock.elapsedRealtime() else 0L
				Log.w(TAG, "updateMediaStore() - Start updating media store")
				val contentUriRef = SimpleRef<Uri>()
				if (this.onUpdateMediaStore(file, pendingContentUri, contentUriRef)) {
					if (FEATURE_PROFILE_PERFORMANCE.isTrue)
						Log.p(TAG, "updateMediaStore() - Complete updating media store in ${SystemClock.elapsedRealtime() - startTime} ms")
					else
						Log.w(TAG, "updateMediaStore() - Complete updating media store")
					this.dispatcher.post(contentUriRef.get()) { this.completeUpdatingMediaStore(it) }
				} else
					this.dispatcher.post(null) { this.completeUpdatingMediaStore(it) }
			} catch (e: Throwable) {
				Log.e(TAG, "writeData() - Error occurred while writing data", e)
				this.dispatcher.post(null) { this.completeUpdatingMediaStore(it) }
			}
		}

		// success
		return true
	}

	/**
	 * Write data into file.
	 * @return Whether writing data started successfully or not.
     */
	@AccessOnDependencyThread
	override fun writeData() : Boolean {
		this.verifyAccess()

		// check state
		if (this.state != State.READY_FOR_WRITING_DATA)
			return false

		// update state
		if (!this.setReadOnlyAndCheckFinalValue(PROP_STATE, State.WAITING_FOR_WRITING_DATA)) {
			Log.w(TAG, "writeData() - Interrupted")
			return false
		}

		// run executor
		WRITING_DATA_EXECUTOR.submit {
			// update state & check state
			var continueWriting = false
			// Moves WAITING_FOR_WRITING_DATA to WRITING_DATA on the dependency thread. If the
			// state is no longer WAITING, for example because the task was cancelled while queued,
			// nothing is written.
			this.dispatcher.invoke {
				// update state
				if (this.state != State.WAITING_FOR_WRITING_DATA)
					return@invoke
				if (!this.setReadOnlyAndCheckFinalValue(PROP_STATE, State.WRITING_DATA))
					return@invoke
				continueWriting = true
			}
			if (!continueWriting) {
				Log.w(TAG, "writeData() - Interrupted")
				return@submit
			}

			// call abstract method
			try {
				// generate file
				val startTime = if (FEATURE_PROFILE_PERFORMANCE.isTrue) SystemClock.elapsedRealtime() else 0L
				Log.w(TAG, "writeData() - Generate file")
				val fileRef = SimpleRef<File>()
				val pendingContentUriRef = SimpleRef<Uri>()
				// On failure, no file or URI is passed on. Either value may be null on success,
				// and subclasses must accept null in onWriteData().
				if (!this.onGenerateFileForWritingData(fileRef, pendingContentUriRef)) {
					this.dispatcher.post(false, null, null) { success, file, pendingContentUri -> this.completeWritingData(success, file, pendingContentUri) }
					return@submit
				}
				val file = fileRef.get()
				val pendingContentUri = pendingContentUriRef.get()
				if (file != null)
					Log.w(TAG, "writeData() - File: $file")
				if (pendingContentUri != null)
					Log.w(TAG, "writeData() - Pending content URI: $pendingContentUri")
				val startTime2: Long
				if (FEATURE_PROFILE_PERFORMANCE.isTrue) {
					startTime2 = SystemClock.elapsedRealtime()
					Log.p(TAG, "writeData() - File generated in ${startTime2 - startTime} ms")
				} else {
					startTime2 = startTime
					Log.w(TAG, "writeData() - File generated")
				}

				// write data
				Log.w(TAG, "writeData() - Start writing data")
				val result = this.onWriteData(file, pendingContentUri)
				if (FEATURE_PROFILE_PERFORMANCE.isTrue)
					Log.p(TAG, "writeData() - Complete writing data in ${SystemClock.elapsedRealtime() - startTime2} ms")
				else
					Log.w(TAG, "writeData() - Complete writing data")
				// The file and the pending URI travel with the result, so the fields are set only
				// after the state is verified on the dependency thread.
				this.dispatcher.post(result, file, pendingContentUri) { success, file, pendingContentUri -> this.completeWritingData(success, file, pendingContentUri) }
			} catch (e: Throwable) {
				Log.e(TAG, "writeData() - Error occurred while writing data", e)
				this.dispatcher.post(false, null, null) { success, file, pendingContentUri -> this.completeWritingData(success, file, pendingContentUri) }
			}
		}

		// success
		return true
	}
}
