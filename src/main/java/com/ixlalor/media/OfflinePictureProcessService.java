/*
 * Runs offline post-processing for captured pictures and writes each result over the picture's
 * saved file. Work is driven by start intents, and bound clients query it through a binder. For
 * each picture id, a processing task (HDR, multi-frame or watermark) and a replace task are paired
 * through two maps. The replace task needs both the processed JPEG and the path of the saved
 * unprocessed file, and whichever event arrives second submits it. Processing and replacing each
 * run on their own single-thread executor, while map changes and results stay on the handler
 * thread. Listeners hear onStart when the file is saved and onEnd after replacement, unpaired
 * entries expire, and the service stops once both maps are empty.
 */
package com.ixlalor.media;

import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixlalor.base.Log;
import com.ixlalor.base.ResultCallback;
import com.ixlalor.base.UniqueCallbackScheduler;
import com.ixlalor.media.opx.CaptureDecisionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OfflinePictureProcessService extends Service {

	public static final String ACTION_CANCEL_PROCESS_IMAGE = "com.ixlalor.media.action.CANCEL_PROCESS_IMAGE";
	public static final String ACTION_ON_UNPROCESSED_IMAGE_SAVED = "com.ixlalor.media.action.ON_UNPROCESSED_IMAGE_SAVED";
	public static final String ACTION_PROCESS_IMAGE = "com.ixlalor.media.action.PROCESS_IMAGE";
	public static final String ACTION_PROCESS_WATERMARK = "com.ixlalor.media.action.ON_UNPROCESSED_WATERMARK_IMAGE_RECEIVED";
	/**
	 * Interval between pairing sweeps while any task remains, twice TIMEOUT_PAIRING_TASKS.
	 */
	private static final long DELAY_CHECK_PAIRING_TASKS_TIMEOUT = 120000L;
	/**
	 * Idle grace period before stopping; the stop runnable rechecks both maps, so work arriving
	 * within these three seconds keeps the service alive.
	 */
	private static final long DELAY_STOP_SELF = 3000L;
	public static final String EXTRA_CAPTURE_DECISION_INFO = "CaptureDecisionInfo";
	public static final String EXTRA_FILE_PATH = "FilePath";
	public static final String EXTRA_HEIGHT = "Height";
	public static final String EXTRA_ORIENTATION = "Orientation";
	public static final String EXTRA_PICTURE_ID = "PictureId";
	public static final String EXTRA_PROCESS_TYPE = "ProcessType";
	public static final String EXTRA_WATERMARK_BOUNDS = "WatermarkBounds";
	public static final String EXTRA_WATERMARK_FILE_PATH = "WatermarkFilePath";
	public static final String EXTRA_WIDTH = "Width";
	public static final String EXTRA_YUV_FILES = "YuvFiles";
	public static final boolean ENABLE_OPX_PROCESS_SERVICE = false;
	public static final int PROCESS_TYPE_HDR = 1;
	public static final int PROCESS_TYPE_MULTI_FRAMES = 2;
	private static final boolean TEST_OPX_ON_2_STREAM = false;
	/**
	 * Age in milliseconds, measured with SystemClock.elapsedRealtime, after which a task whose
	 * partner never appeared is dropped from its map.
	 */
	private static final long TIMEOUT_PAIRING_TASKS = 60000L;
	private static final String TAG = OfflinePictureProcessService.class.getSimpleName();
	
	/**
	 * Single-thread pools run processing jobs one at a time in submission order, and replace jobs
	 * likewise, independently of each other; being static, they are shared by every instance of
	 * the service in the process.
	 */
	private static final ExecutorService IMAGE_PROCESS_EXECUTOR = Executors.newFixedThreadPool(1);
	private static final ExecutorService IMAGE_REPLACE_EXECUTOR = Executors.newFixedThreadPool(1);
	
	/**
	 * Created in onCreate; verifyAccess treats its looper thread as the only thread allowed to
	 * change task state.
	 */
	private Handler handler;
	
	/**
	 * Processing tasks keyed by picture id; a later put for the same id replaces the earlier task.
	 * Concurrent maps let the binder query methods iterate them from other threads.
	 */
	private Map<String, ImageProcessTask> imageProcessTasks = new ConcurrentHashMap<>();
	
	/**
	 * Replace tasks keyed by picture id; an entry holds the half of the pair that has arrived
	 * (processed JPEG or saved file path) and stays until onImageReplaced, a cancel or a timeout
	 * removes it.
	 */
	private Map<String, ImageReplaceTask> imageReplaceTasks = new ConcurrentHashMap<>();
	
	/**
	 * Notified onStart in onUnprocessedImageSaved and onEnd in onImageReplaced, each time with
	 * flag 0.
	 */
	private Set<OnProcessingStateChangedListener> onProcessingStateChangedListeners = new HashSet<>();

	/**
	 * onImageProcessed calls verifyAccess, so this callback has to run on the handler thread; that
	 * is why each task receives this.handler together with it.
	 */
	private ResultCallback<ImageProcessTask> imageProcessTaskResultCallback = new ResultCallback<ImageProcessTask>() {

		@Override
		public void onResult(ImageProcessTask task) {
			onImageProcessed(task);
		}
		
	};
	
	/**
	 * Same thread rule as above; onImageReplaced also checks access.
	 */
	private ResultCallback<ImageReplaceTask> imageReplaceTaskResultCallback = new ResultCallback<ImageReplaceTask>() {

		@Override
		public void onResult(ImageReplaceTask task) {
			onImageReplaced(task);
		}
		
	};
	
	/**
	 * Both maps are rechecked here because an intent may have added a task after checkStopSelf
	 * found them empty.
	 */
	private UniqueCallbackScheduler stopSelfUniqueScheduler = new UniqueCallbackScheduler(new Runnable() {

		@Override
		public void run() {
			if(!imageProcessTasks.isEmpty() || !imageReplaceTasks.isEmpty()){
				return;
			}
			Log.v(TAG, "Stop self");
			stopSelf();
		}
		
	});
	
	/**
	 * Sweep for unpaired tasks; checkPairingTasksTimeout ends in checkStopSelf, which schedules
	 * the next sweep while any task remains.
	 */
	private UniqueCallbackScheduler checkPairingTasksUniqueScheduler = new UniqueCallbackScheduler(new Runnable() {

		@Override
		public void run() {
			checkPairingTasksTimeout();
		}
		
	});
	
	/**
	 * Bound clients may register listeners and ask whether a file or picture is in progress; every
	 * call forwards to the private method of the same name.
	 */
	private final IPictureProcessService.Stub m_Binder = new IPictureProcessService.Stub(){

		@Override
		public void addOnProcessingStateChangedListener(OnProcessingStateChangedListener listener) throws RemoteException {
			OfflinePictureProcessService.this.addOnProcessingStateChangedListener(listener);
		}

		@Override
		public boolean isFileProcessing(String filePath, int flags) throws RemoteException {
			return OfflinePictureProcessService.this.isFileProcessing(filePath, flags);
		}

		@Override
		public boolean isPictureProcessing(String pictureId, int flags) throws RemoteException {
			return OfflinePictureProcessService.this.isPictureProcessing(pictureId, flags);
		}

		@Override
		public void removeOnProcessingStateChangedListener(OnProcessingStateChangedListener listener) throws RemoteException {
			OfflinePictureProcessService.this.removeOnProcessingStateChangedListener(listener);
		}
		
	}; 
	
	private void addOnProcessingStateChangedListener(OnProcessingStateChangedListener listener){
		// A listener already in the set is not added twice, so it is notified once per event.
		this.onProcessingStateChangedListeners.add(listener);
	}
	
	/**
	 * Only marks the task canceled; the entry stays until its result or the saved-file event sees
	 * isCanceled() and removes both halves. An unknown id is ignored.
	 */
	private void cancelProcessImage(@NonNull String pictureId){
		// verify access
		verifyAccess();
		
		// find task to cancel
		ImageProcessTask task = this.imageProcessTasks.get(pictureId);
		if(task != null){
			Log.v(TAG, "cancelProcessImage() - Picture id : ", pictureId);
			task.cancel();
		}
	}
	
	/**
	 * Drops entries whose counterpart is absent from the other map and that are older than
	 * TIMEOUT_PAIRING_TASKS. Dropping only removes the map entry; cancel() is not called. Ids are
	 * collected first and removed after each loop, keeping iteration and removal apart.
	 */
	private void checkPairingTasksTimeout(){
		// verify access
		verifyAccess();
		
		Log.v(TAG, "checkPairingTasksTimeout()");
		
		// check process tasks
		long milliseconds = SystemClock.elapsedRealtime();
		List<String> removedTaskIds = new ArrayList<>();
		for(ImageProcessTask task : this.imageProcessTasks.values()){
			String pictureId = task.getPictureId();
			// A task whose id is also in the replace map is paired and never expires here.
			if(!this.imageReplaceTasks.containsKey(pictureId)){
				// Example: at elapsed time 130000, a task created at 60000 is 70000 ms old and is
				// removed; one created at 80000 is 50000 ms old and stays.
				if(milliseconds - task.getCreateTime() > TIMEOUT_PAIRING_TASKS){
					removedTaskIds.add(pictureId);
				}
			}
		}
		for(String pictureId : removedTaskIds){
			Log.v(TAG, "checkPairingTasksTimeout() - Remove process task due to timeout, id : ", pictureId);
			this.imageProcessTasks.remove(pictureId);
		}
		
		// check replace tasks
		removedTaskIds.clear();
		for(ImageReplaceTask task : this.imageReplaceTasks.values()){
			String pictureId = task.getPictureId();
			if(!this.imageProcessTasks.containsKey(pictureId)){
				if(milliseconds - task.getCreateTime() > TIMEOUT_PAIRING_TASKS){
					removedTaskIds.add(pictureId);
				}
			}
		}
		for(String pictureId : removedTaskIds){
			Log.v(TAG, "checkPairingTasksTimeout() - Remove replace task due to timeout, id : ", pictureId);
			this.imageReplaceTasks.remove(pictureId);
		}
		
		// check stop self
		this.checkStopSelf();
	}
	
	/**
	 * Called after each change that may empty the maps and on rejected intents. When idle, the
	 * stop runs after three seconds; otherwise a pairing sweep is queued for two minutes later, so
	 * expired entries eventually empty the maps.
	 */
	private void checkStopSelf(){
		// verify access
		verifyAccess();
		
		// stop when idle, otherwise check unpaired tasks later
		if(this.imageProcessTasks.isEmpty() && this.imageReplaceTasks.isEmpty()){
			this.stopSelfUniqueScheduler.reschedule(this.handler, DELAY_STOP_SELF);
		}else{
			this.checkPairingTasksUniqueScheduler.schedule(this.handler, DELAY_CHECK_PAIRING_TASKS_TIMEOUT);
		}
	}
	
	/**
	 * Called from binder threads without verifyAccess. Returns true when some replace task reports
	 * exactly this path, and false for a null path.
	 */
	private boolean isFileProcessing(String filePath, int flags){
		// check parameter
		if(filePath == null){
			return false;
		}
		
		// check replace tasks
		for(ImageReplaceTask task : this.imageReplaceTasks.values()){
			if(filePath.equals(task.getFilePath())){
				return true;
			}
		}
		
		// done
		return false;
	}
	
	/**
	 * True while a processing task for the id is in the map, that is from PROCESS_IMAGE or
	 * PROCESS_WATERMARK until cancel handling, timeout, replace submission or onDestroy removes
	 * it. Null returns false.
	 */
	private boolean isPictureProcessing(String pictureId, int flags){
		// check parameter
		if(pictureId == null){
			return false;
		}
		
		// check process tasks
		for(ImageProcessTask task : this.imageProcessTasks.values()){
			if(pictureId.equals(task.getPictureId())){
				return true;
			}
		}
		
		// done
		return false;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same stub.
		return this.m_Binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate()");
		
		// create handler
		this.handler = new Handler();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy()");
		
		// cancel tasks
		for(ImageProcessTask task : this.imageProcessTasks.values()){
			task.cancel();
		}
		this.imageProcessTasks.clear();
		
		// call super
		super.onDestroy();
	}
	
	/**
	 * Handles a finished processing task. If a replace task exists, the saved file path is already
	 * in it, so the JPEG is attached, the process task removed and the replace submitted.
	 * Otherwise a new replace task holds the JPEG, and both entries stay until
	 * onUnprocessedImageSaved supplies the path.
	 */
	private void onImageProcessed(@NonNull ImageProcessTask processTask){
		// verify access
		verifyAccess();
		
		// get picture id
		String pictureId = processTask.getPictureId();
		Log.v(TAG, "onImageProcessed() - Picture id : ", pictureId);
		
		// check task
		if(processTask.isCanceled()){
			Log.v(TAG, "onImageProcessed() - Process task is canceled, picture id : ", pictureId);
			this.imageProcessTasks.remove(pictureId);
			this.imageReplaceTasks.remove(pictureId);
			this.checkStopSelf();
			return;
		}
		
		// find replace task
		ImageReplaceTask replaceTask = this.imageReplaceTasks.get(pictureId);
		if(replaceTask == null){
			Log.v(TAG, "onImageProcessed() - Create replace task, picture id : ", pictureId);
			replaceTask = new ImageReplaceTask(pictureId, this.handler, this.imageReplaceTaskResultCallback);
			replaceTask.prepareJpegData(processTask.getProcessedJpegData());
			this.imageReplaceTasks.put(pictureId, replaceTask);
		}else{
			replaceTask.prepareJpegData(processTask.getProcessedJpegData());
			Log.v(TAG, "onImageProcessed() - Execute replace task, picture id : ", pictureId);
			this.imageProcessTasks.remove(pictureId);
			IMAGE_REPLACE_EXECUTOR.execute(replaceTask);
		}
	}
	
	/**
	 * Runs after the replace job finishes. The entry is removed before listeners are told, so
	 * isFileProcessing for this path already returns false by then.
	 */
	private void onImageReplaced(ImageReplaceTask task){
		// verify access
		verifyAccess();
		
		// remove task
		this.imageReplaceTasks.remove(task.getPictureId());
		
		// notify listeners
		for(OnProcessingStateChangedListener listener : this.onProcessingStateChangedListeners){
			// Each listener is guarded on its own, so a failing or dead remote listener does not
			// keep the rest from hearing onEnd.
			try{
				String pictureId = task.getPictureId();
				String filePath = task.getFilePath();
				Log.v(TAG, "onImageReplaced() - Notify stopping, picture id : ", pictureId, ", file path : ", filePath);
				listener.onEnd(pictureId, filePath, 0);
			}catch(Throwable e){
				Log.e(TAG, "onImageReplaced() - Fail to notify listener", e);
			}
		}
		
		// check stop self
		this.checkStopSelf();
	}

	/**
	 * Every start is validated first; a null intent or invalid extras only triggers checkStopSelf.
	 * The return value is always the Service default.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check intent
		if(intent == null){
			this.checkStopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		
		// get action and extras
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		if(!this.verifyExtrasValue(action, extras)){
			this.checkStopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		
		// process action
		switch(action){
		case ACTION_CANCEL_PROCESS_IMAGE:{
			String pictureId = extras.getString(EXTRA_PICTURE_ID);
			this.cancelProcessImage(pictureId);
			break;
		}
		case ACTION_ON_UNPROCESSED_IMAGE_SAVED:{
			String pictureId = extras.getString(EXTRA_PICTURE_ID);
			String filePath = extras.getString(EXTRA_FILE_PATH);
			this.onUnprocessedImageSaved(pictureId, filePath);
			break;
		}
		case ACTION_PROCESS_IMAGE:{
			String pictureId = extras.getString(EXTRA_PICTURE_ID);
			// The getInt default of 0 never matters here, because verifyExtrasValue has already
			// rejected a missing type.
			int processType = extras.getInt(EXTRA_PROCESS_TYPE);
			String[] yuvFiles = extras.getStringArray(EXTRA_YUV_FILES);
			CaptureDecisionInfo decisionInfo = (CaptureDecisionInfo) extras.get(EXTRA_CAPTURE_DECISION_INFO);
			int width = extras.getInt(EXTRA_WIDTH);
			int height = extras.getInt(EXTRA_HEIGHT);
			// Orientation is optional and not validated; when absent it is 0.
			int orientation = extras.getInt(EXTRA_ORIENTATION, 0);
			// Watermark extras are optional for this action; a null path means no watermark step
			// is chained.
			String watermarkFilePath = extras.getString(EXTRA_WATERMARK_FILE_PATH);
			Rect watermarkBounds = (Rect) extras.get(EXTRA_WATERMARK_BOUNDS);
			this.processImage(pictureId, processType, yuvFiles, decisionInfo, width, height, orientation, watermarkFilePath, watermarkBounds);
			break;
		}
		case ACTION_PROCESS_WATERMARK:{
			String pictureId = extras.getString(EXTRA_PICTURE_ID);
			String watermarkFilePath = extras.getString(EXTRA_WATERMARK_FILE_PATH);
			Rect watermarkBounds = (Rect) extras.get(EXTRA_WATERMARK_BOUNDS);
			this.processWatermark(pictureId, watermarkFilePath, watermarkBounds);
			break;
		}
		default:{
			break;
		}
		}
		
		// call super
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The unprocessed picture file has been written. Without a process task the event is dropped,
	 * so PROCESS_IMAGE or PROCESS_WATERMARK has to arrive first for the same id.
	 */
	private void onUnprocessedImageSaved(@NonNull String pictureId, @NonNull String filePath){
		// verify access
		verifyAccess();
		Log.v(TAG, "onUnprocessedImageSaved() - Picture id : ", pictureId, ", file path : ", filePath);
		
		// find process task
		ImageProcessTask processTask = this.imageProcessTasks.get(pictureId);
		if(processTask == null){
			Log.v(TAG, "onUnprocessedImageSaved() - Process task is empty, picture id : ", pictureId);
			return;
		}
		
		// check task
		if(processTask != null && processTask.isCanceled()){
			Log.v(TAG, "onUnprocessedImageSaved() - Process task is canceled, picture id : ", pictureId);
			this.imageProcessTasks.remove(pictureId);
			this.imageReplaceTasks.remove(pictureId);
			this.checkStopSelf();
			return;
		}
		
		// notify listeners
		for(OnProcessingStateChangedListener listener : this.onProcessingStateChangedListeners){
			try{
				Log.v(TAG, "onUnprocessedImageSaved() - Notify starting, picture id : ", pictureId);
				listener.onStart(pictureId, filePath, 0);
			}catch(Throwable e){
				Log.e(TAG, "onUnprocessedImageSaved() - Fail to notify listener", e);
			}
		}
		
		// find replace task
		ImageReplaceTask replaceTask = this.imageReplaceTasks.get(pictureId);
		// A new replace task takes the path. A task that does not need the path then waits for its
		// JPEG through onImageProcessed; one that needs it falls through to start processing.
		if(replaceTask == null){
			Log.v(TAG, "onUnprocessedImageSaved() - Add replace task, picture id : ", pictureId);
			replaceTask = new ImageReplaceTask(pictureId, this.handler, this.imageReplaceTaskResultCallback);
			replaceTask.prepareFilePath(filePath);
			this.imageReplaceTasks.put(pictureId, replaceTask);
			if(!processTask.isFilePathRequiredBeforeProcessing()){
				return;
			}
		}else{
			replaceTask.prepareFilePath(filePath);
		}
		
		// execute task
		if(processTask.isFilePathRequiredBeforeProcessing()){
			Log.v(TAG, "onUnprocessedImageSaved() - Execute process task, picture id : ", pictureId);
			processTask.setInputImageFilePath(filePath);
			IMAGE_PROCESS_EXECUTOR.execute(processTask);
		}else{
			Log.v(TAG, "onUnprocessedImageSaved() - Execute replace task, picture id : ", pictureId);
			this.imageProcessTasks.remove(pictureId);
			IMAGE_REPLACE_EXECUTOR.execute(replaceTask);
		}
	}
	
	/**
	 * Builds the processing task for a capture and submits it at once; the replace side is set up
	 * when the result or the saved-file event arrives. An unknown type is logged and nothing is
	 * stored, so a later saved-file event for this id is ignored.
	 */
	private void processImage(@NonNull String pictureId, int processType, @NonNull String[] yuvFiles, CaptureDecisionInfo captureDecisionInfo, int width, int height, int orientation, String watermarkFilePath, Rect watermarkBounds){
		// verify access
		verifyAccess();
		
		// create and add task
		ImageProcessTask task = null;
		switch(processType){
		case PROCESS_TYPE_HDR:{
			task = new HdrProcessTask(pictureId, width, height, yuvFiles, captureDecisionInfo);
			break;
		}
		case PROCESS_TYPE_MULTI_FRAMES:{
			task = new MultiFramesProcessTask(pictureId, width, height, orientation, yuvFiles, captureDecisionInfo);
			break;
		}
		default:{
			Log.w(TAG, "processImage() - Unknown process type : " + processType);
			return;
		}
		}
		// With a watermark path, the watermark step is chained as the next task on NV21 data; the
		// bounds are not validated and may be null.
		if (watermarkFilePath != null) {
			task.setNextTask(new WatermarkProcessTask(pictureId, width, height, watermarkFilePath, watermarkBounds, ImageProcessTask.ImageFormat.NV21));
		}
		// The callback is set and the task stored before execute, so the result handler finds the
		// entry when it runs.
		task.setResultCallback(this.handler, this.imageProcessTaskResultCallback);
		this.imageProcessTasks.put(pictureId, task);
		
		// log
		Log.v(TAG, "processImage() - Picture id : ", pictureId, 
				", process type : ", processType, 
				", width : ", width, 
				", height : ", height, 
				", yuv files : ", Arrays.toString(yuvFiles));
		
		// execute task
		IMAGE_PROCESS_EXECUTOR.execute(task);
	}
	
	/**
	 * Unlike processImage, nothing runs now. The task is created with the PNG format and stored
	 * until onUnprocessedImageSaved provides the saved file and submits it. Any task already
	 * stored under this id is replaced.
	 */
	private void processWatermark(@NonNull String pictureId, @NonNull String watermarkFilePath, @NonNull Rect watermarkBounds){
		// verify access
		verifyAccess();
		
		// create task
		WatermarkProcessTask task = new WatermarkProcessTask(pictureId, watermarkFilePath, watermarkBounds, ImageProcessTask.ImageFormat.PNG);
		task.setResultCallback(this.handler, this.imageProcessTaskResultCallback);
		this.imageProcessTasks.put(pictureId, task);
		
		// log
		Log.v(TAG, "processWatermark() - Wait for image saved, picture id : ", pictureId, 
				", watermark : ", watermarkFilePath, 
				", bounds : ", watermarkBounds);
	}
	
	private void removeOnProcessingStateChangedListener(OnProcessingStateChangedListener listener){
		this.onProcessingStateChangedListeners.remove(listener);
	}
	
	/**
	 * Throws when called off the handler's looper thread. It guards the methods that change the
	 * task maps, and it requires onCreate to have run, since handler is null before.
	 */
	private void verifyAccess(){
		if(this.handler.getLooper().getThread() != Thread.currentThread()){
			throw new RuntimeException("Cross-thread access.");
		}
	}
	
	/**
	 * Checks only the extras each action later treats as required. A null action, null extras or
	 * an unknown action returns false, so onStartCommand rejects them before its switch.
	 */
	private boolean verifyExtrasValue(String action, Bundle extras){
		if(action == null || extras == null){
			return false;
		}
		switch(action){
		case ACTION_CANCEL_PROCESS_IMAGE:{
			String pictureId = extras.getString(EXTRA_PICTURE_ID);
			if(pictureId == null){
				Log.w(TAG, "verifyExtrasValue() - Invalid extras value, picture id : " + pictureId);
				return false;
			}
			break;
		}
		case ACTION_ON_UNPROCESSED_IMAGE_SAVED:{
			String pictureId = extras.getString(EXTRA_PICTURE_ID);
			String filePath = extras.getString(EXTRA_FILE_PATH);
			if(pictureId == null || filePath == null){
				Log.w(TAG, "verifyExtrasValue() - Invalid extras value"
						+ ", picture id : " + pictureId
						+ ", file path : " + filePath);
				return false;
			}
			break;
		}
		case ACTION_PROCESS_IMAGE:{
			// The -1 defaults tell a missing int from a real value: an intent without Width yields
			// -1 and is rejected. Process type is checked only for presence, and an unrecognized
			// value is caught later in processImage.
			int processType = extras.getInt(EXTRA_PROCESS_TYPE, -1);
			String pictureId = extras.getString(EXTRA_PICTURE_ID);
			String[] yuvFiles = extras.getStringArray(EXTRA_YUV_FILES);
			CaptureDecisionInfo decisionInfo = extras.getParcelable(EXTRA_CAPTURE_DECISION_INFO);
			int width = extras.getInt(EXTRA_WIDTH, -1);
			int height = extras.getInt(EXTRA_HEIGHT, -1);
			if(pictureId == null || processType == -1 
					|| yuvFiles == null || yuvFiles.length == 0
					|| width == -1 || height == -1 
					|| decisionInfo == null){
				Log.w(TAG, "verifyExtrasValue() - Invalid extras value"
						+ ", process type : " + processType
						+ ", picture id : " + pictureId
						+ ", yuv files : " + Arrays.toString(yuvFiles)
						+ ", capture decision info : " + decisionInfo);
				return false;
			}
			break;
		}
		case ACTION_PROCESS_WATERMARK:{
			String pictureId = extras.getString(EXTRA_PICTURE_ID);
			String watermarkFilePath = extras.getString(EXTRA_WATERMARK_FILE_PATH);
			Rect watermarkBounds = (Rect) extras.get(EXTRA_WATERMARK_BOUNDS);
			if(pictureId == null || watermarkFilePath == null || watermarkBounds == null){
				Log.w(TAG, "verifyExtrasValue() - Invalid extras value"
						+ ", picture id : " + pictureId
						+ ", watermark file : " + watermarkFilePath
						+ ", watermark bounds : " + watermarkBounds);
				return false;
			}
			break;
		}
		default:{
			Log.w(TAG, "verifyExtrasValue() - Unknown action : " + action);
			return false;
		}
		}
		return true;
	}
	
}
