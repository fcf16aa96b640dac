/*
 * Classifies the scene in preview frames while the mode is entered. onEnter starts a background
 * handler thread, schedules model loading on it and attaches a preview listener to the back camera
 * with id "0". Each frame is copied into a pooled buffer and passed through a scheduler to the
 * classify thread. There, handlePreviewBySceneClassify skips frames while the device shakes or
 * during warm-up, runs the Lite detector, keeps the two best labels above the confidence level and
 * publishes them. Results go to the camera property and the UI on the dependency thread, and are
 * held back while a photo is capturing. A static one-permit semaphore lets only one Lite instance
 * across controllers exist at a time.
 */
package com.ixlalor.camera.sceneclassify;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Size;

import com.megvii.sencerecognizedsdk.Lite;
import com.megvii.sencerecognizedsdk.MGSCResult;
import com.megvii.sencerecognizedsdk.MGSCTypes;
import com.ixlalor.base.BaseApplication;
import com.ixlalor.base.Device;
import com.ixlalor.base.EventHandler;
import com.ixlalor.base.EventKey;
import com.ixlalor.base.EventSource;
import com.ixlalor.base.HandlerUtils;
import com.ixlalor.base.Log;
import com.ixlalor.base.PropertyChangeEventArgs;
import com.ixlalor.base.PropertyKey;
import com.ixlalor.base.PropertySource;
import com.ixlalor.base.Rotation;
import com.ixlalor.base.UniqueCallbackScheduler;
import com.ixlalor.camera.Camera;
import com.ixlalor.camera.CameraActivity;
import com.ixlalor.camera.CameraCaptureEventArgs;
import com.ixlalor.camera.CameraThread;
import com.ixlalor.camera.ModeController;
import com.ixlalor.camera.PhotoCaptureState;
import com.ixlalor.io.Path;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Semaphore;

/**
 * Scene detection controller. <br/>
 * Receives preview frames of the main back camera and classifies them with the Face++ SDK on a dedicated thread,
 * then publishes the results to the camera and the UI.
 */
public final class SceneClassifyController extends ModeController<SceneClassifyUI>
{
	// Private constants
	private static final String ST_SCENE_CLASSIFY_MODEL_FILE_NAME = "M_Classify_Cnn_5.3.4.model";
	private static final String FACE_SCENE_CLASSIFY_MODEL_FILE_NAME = "Face++_Classify_model";
	/**
	 * A label must score strictly above this to count, so a score of exactly 0.75 is ignored by
	 * getMaxScoreClassifyLabel.
	 */
	private static final float SCENE_CLSSIFY_CONFIDENCE_LEVEL = 0.75f;
	private static final long SCENE_CLASSIFY_TIME_INTERVAL = 1000;
	/**
	 * The message codes below are handled in handleMessage; for this one, msg.obj must be a
	 * Boolean holding the new shaking state.
	 */
	public static final int MSG_DEVICE_IS_SHAKING = 10010;
	public static final int MSG_PAUSE = 10020;
	public static final int MSG_RESUME = 10030;
	/**
	 * Static, so it is shared by every controller instance; initFaceSDK takes the permit before
	 * creating a Lite, and releaseClassifier returns it once that Lite is gone.
	 */
	private static final Semaphore CLASSIFIER_TOKEN = new Semaphore(1);
	
	// Private fields
	private boolean DEBUG = false;
	/**
	 * Gates the per-frame timing log in classifyTrack and the raw frame dump in
	 * handlePreviewBySceneClassify.
	 */
	private boolean DUMP_YUV = false;
	private boolean PRINT_LOG = false;
	private boolean USE_ST_SDK = false;
	/**
	 * Counts consecutive detections with no label above the threshold; after 16 in a row the
	 * published results are cleared.
	 */
	private int m_AutoCount;
    private Handler m_ClassifyHandler;
    private HandlerThread m_ClassifyThread;
    /**
     * Volatile because handleMessage writes it and the classify thread reads it per frame.
     */
    private volatile boolean m_DeviceShaking;
    /**
     * Warm-up counter: from 0, ten frames are skipped before the first classification; after
     * shaking it is set to -1, so eleven are skipped.
     */
    private int m_FilterFrame;
    private boolean m_IsPaused;
    private Lite m_FaceLite;
    /**
     * 0 until a handle is created, -1 after releaseClassifier frees it.
     */
    private long m_FaceLiteHandle;
    private boolean m_IsCameraCallbackAdded;
    /**
     * The last published pair; a new pair is published only when a name or score differs from
     * these.
     */
    private MGSCResult m_LastFirstFaceResult = new MGSCResult();
    private MGSCResult m_LastSecondFaceResult = new MGSCResult();

	private boolean m_IsSTSceneCalssifyLicenseReady;
    /**
     * Results held back during a capture and flushed by onPhotoCaptureStateChanged once capturing
     * ends.
     */
    private int[] m_PenddingIds;
    private float[] m_PenddingScores;
    /**
     * Pool of frame buffers: the preview handler takes one and handlePreviewBySceneClassify
     * returns it in its finally block.
     */
    private final ConcurrentLinkedDeque<byte[]> m_PreviewFrameBufferQueue = new ConcurrentLinkedDeque<>();
    private final UniqueCallbackScheduler m_HandlePreviewFrameScheduler = new UniqueCallbackScheduler((arg) ->
    {
    	// Unpacks the array built by the preview handler: buffer, width, height.
    	Object[] params = (Object[])arg;
    	if(params != null && params.length >= 3)
    	{
    		this.handlePreviewBySceneClassify((byte[])params[0], (Integer)params[1], (Integer)params[2]);
    	}else
    	{
    		Log.e(TAG, "Unexpected params : " + Arrays.toString(params));
    	}
    });
    /**
     * Copies each preview frame while not paused and hands it to the classify thread.
     */
    private final EventHandler<CameraCaptureEventArgs> m_PreviewReceiveHandler = new EventHandler<CameraCaptureEventArgs>()
	{
		@Override
		public void onEventReceived(EventSource source, EventKey<CameraCaptureEventArgs> key, CameraCaptureEventArgs e)
		{
			if(!m_IsPaused)
			{
				Size previewSize = e.getPictureSize();
				int width = previewSize.getWidth();
				int height = previewSize.getHeight();
				// Size of a full YUV 4:2:0 frame, e.g. 1440x1080 gives 1440*1080*3/2 = 2,332,800
				// bytes.
				int length = width * height * 3 / 2;
				byte[] tempByte = m_PreviewFrameBufferQueue.poll();
				// A pooled buffer is reused only if it is large enough; otherwise a new one is
				// allocated and the small one is dropped from the pool.
				if(tempByte == null || tempByte.length < length)
				{
					tempByte = new byte[length];
				}
				// Relies on the data of plane 0 holding at least the whole Y and chroma region in
				// one array.
				System.arraycopy(e.getPicturePlanes()[0].getData(), 0, tempByte, 0, length);
				Object[] params = new Object[]{tempByte, width, height};
				m_HandlePreviewFrameScheduler.reschedule(m_ClassifyHandler, params);
			}
		}
	};

	/**
	 * Initialize SceneClassifyController.
	 * 
	 * @param cameraThread Camera thread.
	 */
	public SceneClassifyController(CameraThread cameraThread)
	{
		super("Scene Classify Controller", cameraThread);
		String tempString = Device.getSystemProperty("persist.vendor.camera.sceneclassify.stsdk");
		if(tempString != null && tempString.equals("1")){
			USE_ST_SDK = true;
		}else{
			USE_ST_SDK = false;
		}
		tempString = Device.getSystemProperty("persist.vendor.camera.sceneclassify.enableDebug");
		if(tempString != null && tempString.equals("1")){
			DEBUG = true;
		}else{
			DEBUG = false;
		}
		tempString = Device.getSystemProperty("persist.vendor.camera.sceneclassify.printLog");
		if(tempString != null && tempString.equals("1")){
			PRINT_LOG = true;
		}else{
			PRINT_LOG = false;
		}
	}
	
	// Move the preview receiver from the previous camera to the main back camera.
	private void addCameraPreviewCallback(Camera lastCamera,Camera currCamera){
	    // Attaches only to the back camera with id "0" and only once, guarded by
	    // m_IsCameraCallbackAdded; any previous camera is detached afterwards.
	    if(currCamera != null && !m_IsCameraCallbackAdded && currCamera.get(Camera.PROP_LENS_FACING) == Camera.LensFacing.BACK && currCamera.get(Camera.PROP_ID).equals("0")){
        	Log.d(TAG,"addCameraPreviewCallback() - Add preview event receiver, Camera Id : " + currCamera.get(Camera.PROP_ID));
        	currCamera.addHandler(Camera.EVENT_PREVIEW_RECEIVED,this.m_PreviewReceiveHandler);
        	m_IsCameraCallbackAdded = true;
        }
        if(lastCamera != null){
        	Log.d(TAG,"addCameraPreviewCallback() - Remove preview event receiver, Camera Id : " + lastCamera.get(Camera.PROP_ID));
        	lastCamera.removeHandler(Camera.EVENT_PREVIEW_RECEIVED,this.m_PreviewReceiveHandler);
        	m_IsCameraCallbackAdded = false;
        }
	}
	
	/**
	 * Classify the preview frame with the Face++ SDK.
	 * @param data : YUV frame data.
	 * @param w : frame width.
	 * @param h : frame height.
	 * @param width : frame stride.
	 * @return The classify results, or null if the SDK is not ready or no scene is detected.
	 */
	private Object[] classifyTrack(byte[] data,int w,int h,int width){
	    long currTime = System.currentTimeMillis();
	    MGSCResult[] oList = null;
    	if(m_FaceLite == null) {
			Log.w(TAG, "classifyTrack() - No Face Lite");
		}else{
			// The activity rotation is mapped to the detector's direction code by
			// getImageOrientationFace.
			int orientation = getImageOrientationFace(getCameraActivity().get(CameraActivity.PROP_ROTATION));
			oList = m_FaceLite.detectImage(m_FaceLiteHandle,
					3,
					w,
					h,
					orientation,
					data
			);
			if(DUMP_YUV){
				Log.d(TAG,"classifyTrack() - Preview Classify Info size:"+ w +"*" + h + " cost time:" + (System.currentTimeMillis() - currTime)+ "ms orientation:"+orientation);
			}
		}
        // Null when no Lite exists, e.g. before initFaceSDK has run or after releaseClassifier.
        return oList;
	}
	
	/**
	 * Copy the scene classify model file from assets to the file path of files folder.
	 * 
	 * @return The scene classify model file path.
	 */
	@SuppressWarnings("resource")
	private String copySceneClassifyModelFilePath()
	{
		// get model file
		File modelFilePath = new File(this.getCameraActivity().getFilesDir(), ST_SCENE_CLASSIFY_MODEL_FILE_NAME);

		// copy model file from assets
		try(InputStream modelIs = BaseApplication.current().getAssets().open(ST_SCENE_CLASSIFY_MODEL_FILE_NAME);
			OutputStream os = new FileOutputStream(modelFilePath))
		{
			if (modelFilePath.length() == modelIs.available()) {
				return modelFilePath.getAbsolutePath();
			}
			// Streams the asset in 4 KB chunks; an IOException is logged and yields null.
			byte[] buff = new byte[4096];
			int readBytes = 0;
			while ((readBytes = modelIs.read(buff, 0, buff.length)) > 0)
			{
				os.write(buff, 0, readBytes);
			}
			return modelFilePath.getAbsolutePath();
		}
		catch (IOException ex)
		{
			Log.e(TAG, "copySceneClassifyModelFilePath() - Copy mode file failed.", ex);
			return null;
		}
	}
	
	// Handle messages.
	@Override
	protected void handleMessage(Message msg)
	{
		// Also invoked by the classify thread's handler, so these messages can arrive on either
		// that thread or the base controller's.
		switch(msg.what)
		{
			case MSG_DEVICE_IS_SHAKING:
				m_DeviceShaking = (boolean)msg.obj;
				break;
			case MSG_PAUSE:
				this.m_IsPaused = true;
	            // Pausing releases the model but keeps the thread; MSG_RESUME reloads it only if
	            // the mode is still entered.
	            this.releaseClassifier();
				break;
			case MSG_RESUME:
				this.m_IsPaused = false;
	            // enabled if necessary
		        if(isEntered()){
        			this.initClassifier();
		        }
				break;
			default:
				super.handleMessage(msg);
		}
	}
	
	/**
	 * Runs on the classify thread; every path ends by returning the buffer to the pool.
	 */
	private void handlePreviewBySceneClassify(byte[] data,int width,int height)
	{
		try {
			if(!isEntered()){
				// The warning is logged only when no handle was ever created (0), not after a
				// release (-1).
				if(m_FaceLiteHandle == 0){
					Log.w(TAG, "handlePreviewBySceneClassify() - Scene Face++ classify is not ready.");
				}
				return;
			}
			// Shaking restarts warm-up, clears the miss counter and remembered pair, and withdraws
			// published results.
			if(m_DeviceShaking){
				Log.d(TAG, "handlePreviewBySceneClassify() - Device is shaking.");
				if(this.DEBUG){
					HandlerUtils.sendMessage(getUI(),10001,0,0,"shaking");
				}
				this.m_FilterFrame=-1;
				this.m_AutoCount = 0;
				m_LastFirstFaceResult = new MGSCResult();
				m_LastSecondFaceResult = new MGSCResult();
				updateSceneClassifyResults(null,null);
				return;
			}else if(this.m_FilterFrame < 10){
				this.m_FilterFrame ++;
				this.m_AutoCount = 0;
				return;
			}else{
				// Width is passed as the stride too, so rows are treated as tightly packed.
				Object[] labels = classifyTrack(data,width,height,width);
				// No detections at all clears the results at once, without waiting for the miss
				// counter.
				if(labels == null || labels.length == 0){
					if(this.DEBUG){
						HandlerUtils.sendMessage(getUI(),10001,0,0,"");
					}
					updateSceneClassifyResults(null,null);
					return;
				}else{
					// pick the two labels with the highest scores
					Object[] scoreRet = getMaxScoreClassifyLabel(labels);
					if(scoreRet != null){
						MGSCResult first = (MGSCResult) scoreRet[0];
						MGSCResult second = (MGSCResult) scoreRet[1];
						// Example: two frames giving food 0.9 and plant 0.8 publish only on the
						// first; the second only resets the miss counter.
						if(!first.name.equals(m_LastFirstFaceResult.name) || first.prop != m_LastFirstFaceResult.prop || !second.name.equals(m_LastSecondFaceResult.name) || second.prop != m_LastSecondFaceResult.prop){
                            if(this.DEBUG){
								String tempString = first.name+" : "+first.prop+", "+second.name+" : "+second.prop;
								Log.d(TAG, "handlePreviewBySceneClassify() - Set scene info : " + tempString);
                                HandlerUtils.sendMessage(getUI(), 10001,0,0,tempString);
							}
                            m_LastFirstFaceResult = first;
                            m_LastSecondFaceResult = second;
							// Names map to numeric ids; an unknown name becomes 0 and is then
							// dropped in updateSceneClassifyResults.
							updateSceneClassifyResults(new int[]{getMGSCTypeID(first.name),getMGSCTypeID(second.name)},new float[]{first.prop,second.prop});
						}
						this.m_AutoCount = 0;
					}else{
						// Detections exist but none pass 0.75; since the check is > 15, results
						// clear on the 16th such frame in a row.
						this.m_AutoCount ++;
						if(this.m_AutoCount > 15){
							if(this.DEBUG){
								HandlerUtils.sendMessage(getUI(),10001,0,0,"");
							}
							this.m_AutoCount = 0;
							m_LastFirstFaceResult = new MGSCResult();
							m_LastSecondFaceResult = new MGSCResult();
							updateSceneClassifyResults(null,null);
						}
					}
				}
			}
			
			if (DUMP_YUV) {
		    	// The dump writes the whole buffer, which can be larger than the frame when a
		    	// pooled buffer is reused.
		    	File storageFile = new File(Path.combine(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), "Camera"));
                if (!storageFile.exists())
                {
                    if (!storageFile.mkdirs())
                    {
                        Log.e(TAG, "handlePreviewBySceneClassify() - Fail to create " + storageFile.getAbsolutePath());
                    }
                }
				// Dump the YUV data.
        		SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
				String dateTime = simpleDataFormat.format(new Date());
				String saveFileName = "SceneClassify_" + dateTime + ".yuv";
				File saveFile = new File(storageFile, saveFileName);
				try(FileOutputStream outStream = new FileOutputStream(saveFile))
				{
					outStream.write(data);
				}
				catch(Throwable ex)
				{
					Log.e(TAG, "handlePreviewBySceneClassify() - Failed to dump YUV data.", ex);
				}
			}
		}finally {
			// recycle frame buffer
			m_PreviewFrameBufferQueue.add(data);
		}
	}
	
	// Initialize classifier.
    private void initClassifier()
	{
    	// Loading is posted to the classify thread so it runs in order with frame processing and
    	// release.
    	if (m_ClassifyHandler != null)
    	{
			m_ClassifyHandler.post(()->initFaceSDK());
    	}
    	else
    		Log.e(TAG, "initClassifier() - No handler");
	}

	/**
	 * Init Face++ SDK.
	 */
	private void initFaceSDK(){
		// Repeated calls are no-ops while a Lite instance exists.
		if(m_FaceLite != null){
			Log.w(TAG, "initFaceSDK() - Initialized");
			return;
		}
		// If another controller holds the permit, this blocks the classify thread until that one
		// releases its classifier.
		if (!CLASSIFIER_TOKEN.tryAcquire())
		{
			Log.w(TAG, "initFaceSDK() - Wait for token");
			try {
				CLASSIFIER_TOKEN.acquire();
			} catch (Throwable ex) {
				Log.e(TAG, "initFaceSDK() - Failed to wait for token");
				return;
			}
		}

		//init FaceLite model start
		Log.d(TAG,"initFaceSDK() - Init image classify start.");
		m_FaceLite = new Lite();
		int[] versionArr = m_FaceLite.getVersion();
		Log.e(TAG,"initFaceSDK() - lenght: " + versionArr.length + ", version :"+(versionArr.length > 0 ? String.valueOf(versionArr[0]) + String.valueOf(versionArr[1]) + String.valueOf(versionArr[2]) : -1));

		// Reads the whole model asset into memory, since createHandle takes the model as a byte
		// array.
		try(InputStream mModelIs = BaseApplication.current().getAssets().open(FACE_SCENE_CLASSIFY_MODEL_FILE_NAME);
			ByteArrayOutputStream outputstream = new ByteArrayOutputStream(mModelIs.available())){
			Log.e(TAG,"initFaceSDK() - " + mModelIs.available());
			byte[] buff = new byte[4096];

			int readBytes;
			while((readBytes = mModelIs.read(buff, 0,buff.length)) > 0) {
				outputstream.write(buff,0,readBytes);
			}

			// The last argument is 0 when PRINT_LOG is set and 3 otherwise.
			m_FaceLiteHandle = m_FaceLite.createHandle(true,1,0,30,3,outputstream.toByteArray(),this.getCameraActivity().getCacheDir().getAbsolutePath(),PRINT_LOG ? 0 : 3);
			Log.d(TAG, "initFaceSDK() - Init Face++ image classify end, m_FaceLiteHandle :" + m_FaceLiteHandle);
		}catch (Throwable throwable){
			Log.e(TAG, "initFaceSDK() - Init Face++ image classify failed.");
		}
		//init FaceLite model end
	}

	/**
	 * Get the face device vertical screen direction.
	 * @param orientation
	 * the last orientation.
	 * @return
	 * the vertical screen direction.
	 */
	private int getImageOrientationFace(Rotation orientation){
		// Back camera: portrait 1, inverse portrait 3; front camera swaps these two. Landscape 0
		// and inverse landscape 2 for both; with no camera it returns 0.
		Camera camera = this.getCamera();
		int eimageDir = 0;
		if(camera == null){
			Log.e(TAG, "getImageOrientationST() - Camera is empty, return UP value.");
		}else{
			boolean isFacing = (camera.get(Camera.PROP_LENS_FACING) == Camera.LensFacing.FRONT) ? true : false;
			switch (orientation){
				case PORTRAIT:
					eimageDir = isFacing ? 3 : 1;
					break;
				case INVERSE_LANDSCAPE:
					eimageDir = 2;
					break;
				case INVERSE_PORTRAIT:
					eimageDir =	isFacing ? 1 : 3 ;
					break;
				case LANDSCAPE:
					eimageDir = 0;
					break;
				default:
					eimageDir = 0;
					break;
			}
		}
		return eimageDir;
	}

	/**
	 * Case-insensitive lookup: the lower-cased name is matched against MGSCTypes.LABELS and the
	 * entry at the same index in IDS is returned, or 0 when none matches.
	 */
	private int getMGSCTypeID(String classifyName){
		if(classifyName == null || classifyName.isEmpty()){
			return 0;
		}
		classifyName = classifyName.toLowerCase(Locale.US);
		for (int i = 0; i < MGSCTypes.LABELS.length; i++){
			if (classifyName.equals(MGSCTypes.LABELS[i])){
				return MGSCTypes.IDS[i];
			}
		}
		return 0;
	}

	/**
	 * Single-pass top-two: props 0.8, 0.9, 0.85 set first to 0.8, then first 0.9 and second 0.8,
	 * then second 0.85. With one passing result it fills both slots; with none it returns null.
	 */
	private Object[] getMaxScoreClassifyLabel(Object[] cvResults){
		if (cvResults == null || cvResults.length == 0){
			Log.e(TAG, "getMaxScoreClassifyLabel() - cvResults is empty");
			return null;
		}
		MGSCResult firstMaxResult = null;
		MGSCResult secondMaxResult = null;
		for (int i = 0; i < cvResults.length; i++){
			MGSCResult tmpResult = (MGSCResult) cvResults[i];
			if (tmpResult.prop > SCENE_CLSSIFY_CONFIDENCE_LEVEL){
				if (firstMaxResult == null){
					firstMaxResult = tmpResult;
				}else{
					if (tmpResult.prop >= firstMaxResult.prop){
						secondMaxResult = firstMaxResult;
						firstMaxResult = tmpResult;
					}else if(secondMaxResult == null){
						secondMaxResult = tmpResult;
					}else if (tmpResult.prop > secondMaxResult.prop){
						secondMaxResult = tmpResult;
					}
				}
			}
		}
		if (firstMaxResult != null){
			return new Object[]{firstMaxResult, secondMaxResult != null ? secondMaxResult : firstMaxResult};
		}
		return null;
	}
	
	// Called when camera changed.
	@Override
	protected void onCameraChanged(Camera lastCamera, Camera currentCamera)
	{
		super.onCameraChanged(lastCamera, currentCamera);
		// The listener moves only while entered; onEnter attaches it to the current camera itself.
		if (isEntered())
		{
			this.addCameraPreviewCallback(lastCamera,currentCamera);
		}
	}
	
	// Called to enter mode.
	@Override
	protected boolean onEnter(int flags)
	{
		if (!super.onEnter(flags))
			return false;
		// Create classify thread
		if (m_ClassifyThread == null)
		{
			// Created once and reused across enter and exit; onRelease is what stops it.
			m_ClassifyThread = new HandlerThread("Scene Classify Thread", Process.THREAD_PRIORITY_BACKGROUND);
			m_ClassifyThread.start();
			m_ClassifyHandler = new Handler(m_ClassifyThread.getLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Messages on the classify thread go to the same handleMessage as the
					// controller's own handler.
					SceneClassifyController.this.handleMessage(msg);
				}
			};
		}
		// enabled if necessary
		if (!m_IsPaused) {
			this.initClassifier();
		}

		// Passing null as the previous camera only attaches, with nothing to detach.
		this.addCameraPreviewCallback(null,this.getCamera());
		return true;
	}
	
	// Called to exit mode.
	@Override
	protected void onExit(int flags)
	{
		// Detaching first stops new frames before the published results are cleared and the
		// classifier is released.
		if(this.getCamera() != null){
			Log.d(TAG,"onExit() - Remove preview event receiver, Camera Id : " + this.getCamera().get(Camera.PROP_ID));
			this.getCamera().removeHandler(Camera.EVENT_PREVIEW_RECEIVED,this.m_PreviewReceiveHandler);
			updateSceneClassifyResults(null,null);
			m_IsCameraCallbackAdded = false;
		}
		this.releaseClassifier();
		super.onExit(flags);
	}
	
	// Called during initialization.
	@Override
	protected void onInitialize()
	{
		super.onInitialize();
		CameraThread cameraThread = this.getCameraThread();
		// Subscribed so pending results held during a capture can be flushed.
		cameraThread.addCallback(CameraThread.PROP_PHOTO_CAPTURE_STATE, this::onPhotoCaptureStateChanged);
	}
	
	private void onPhotoCaptureStateChanged(PropertySource source, PropertyKey<PhotoCaptureState> key, PropertyChangeEventArgs<PhotoCaptureState> e)
	{
		// Flushes only on leaving CAPTURING and only when both pending arrays are non-null.
		if(isEntered() && e.getOldValue() == PhotoCaptureState.CAPTURING && m_PenddingIds != null && m_PenddingScores != null){
			updateSceneClassifyResults(m_PenddingIds,m_PenddingScores);
			m_PenddingIds = null;
			m_PenddingScores = null;
		}
	}
	
	// Called to release
	@Override
	protected void onRelease()
	{
		// Release is queued before quitSafely, so it still runs on the classify thread before the
		// looper stops.
		releaseClassifier();
		if (m_ClassifyThread != null)
		{
			m_ClassifyThread.quitSafely();
			m_ClassifyThread = null;
		}
		m_ClassifyHandler = null;
	}
	
	// Release classifier.
	private void releaseClassifier()
	{
		if (m_ClassifyHandler != null)
		{
			// Posted so the handle is freed after any frame already queued on that thread has been
			// classified.
			m_ClassifyHandler.post(() -> {
				boolean hasToken = false;
				// release Face Lite handle
				if (m_FaceLite != null){
					Log.d(TAG, "releaseClassifier() - Release Face Lite");
					m_FaceLite.releaseHandle(m_FaceLiteHandle);
					m_FaceLiteHandle = -1;
					m_FaceLite = null;
					hasToken = true;
				}
				if (hasToken)
					CLASSIFIER_TOKEN.release();
			});
		}
	}
	
	// Update scene classify results.
	private void updateSceneClassifyResults(int[] ids,float[] scores)
	{
		// Results are applied only on the dependency thread; other threads repost the call at the
		// front of its queue.
		if (this.isDependencyThread())
		{
			PhotoCaptureState photoCaptureState = this.getCameraThread().get(CameraThread.PROP_PHOTO_CAPTURE_STATE);
			if(photoCaptureState == PhotoCaptureState.CAPTURING)
			{
				// During a capture only the latest results are kept, overwriting any earlier
				// pending pair.
				m_PenddingIds = ids;
				m_PenddingScores = scores;
			}
			else
			{
				List<SceneClassifyResult> results = new ArrayList<>();
				if (ids != null)
					for (int i = 0; i < ids.length; i++)
					{
						// Id 0 marks an unmapped label and is left out of the published list.
						if(ids[i] != 0){
							results.add(new SceneClassifyResult(SceneType.getSceneType(ids[i]), scores[i]));
						}
					}
				if(this.PRINT_LOG){
					Log.d(TAG, "updateSceneClassifyResults() - Update scene classify result : ", results);
				}
				// The same read-only list goes to the camera property and to the UI message.
				List<SceneClassifyResult> resultList = Collections.unmodifiableList(results);
				Camera camera = this.getCamera();
				if (camera != null){
					camera.set(Camera.PROP_SCENE_CLASSIFY_RESULTS, resultList);
				}
				HandlerUtils.sendMessage(this.getUI(), 10002, 0, 0, resultList);
			}
		}
		else
		{
			this.getHandler().postAtFrontOfQueue(()->this.updateSceneClassifyResults(ids,scores));
		}
	}
}
