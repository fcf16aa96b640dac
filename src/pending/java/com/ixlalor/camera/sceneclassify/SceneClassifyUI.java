/*
 * Shows scene-classification labels as on-screen hints and publishes classification results as a
 * read-only property; both arrive as messages in handleMessage. While the mode is entered and the
 * active camera faces back, it samples accelerometer values, rates shaking as change per
 * millisecond, and sends the shaking flag to the controller. It also passes the activity's running
 * state to the controller when linked and on every change. onEnter and onExit add and remove the
 * accelerometer callback and reset the results, and m_IsSensorCallbackAdded keeps the callback
 * from being registered twice.
 */
package com.ixlalor.camera.sceneclassify;

import android.hardware.SensorManager;
import android.os.Message;

import com.ixlalor.base.HandlerUtils;
import com.ixlalor.base.Log;
import com.ixlalor.base.PropertyChangeEventArgs;
import com.ixlalor.base.PropertyChangedCallback;
import com.ixlalor.base.PropertyKey;
import com.ixlalor.base.PropertySource;
import com.ixlalor.camera.Camera;
import com.ixlalor.camera.CameraActivity;
import com.ixlalor.camera.ModeUI;
import com.ixlalor.camera.ui.OnScreenHint;

import java.util.Collections;
import java.util.List;

/**
 * Scene classify UI component.
 */
public final class SceneClassifyUI extends ModeUI<SceneClassifyController>
{
	/**
	 * Message IDs
	 */
	static final int MSG_UPDATE_SCENE_CLASSIFY_INFO = 10001;
	static final int MSG_UPDATE_SCENE_CLASSIFY_RESULTS = 10002;

	/**
	 * Minimum milliseconds between accepted samples; faster updates are dropped, and the elapsed
	 * time is also the divisor of the shake magnitude.
	 */
	private static final int SENSOR_CHANGED_INTERVAL_TIME = 20; // interval time to get x,y,z after changing.
	/**
	 * Limit on change per millisecond; for example, a total change of 2.0 over 20 ms gives 0.1,
	 * which counts as shaking.
	 */
	private static final float SENSOR_CHANGED_SHAKING_THRESHOLD = .08f;	// shaking threshold.

	/**
	 * Property for the latest scene classify results.
	 */
	public static final PropertyKey<List<SceneClassifyResult>> PROP_SCENE_CLASSIFY_RESULTS = new PropertyKey<>("SceneClassifyResults", (Class)List.class, SceneClassifyUI.class, Collections.emptyList());

	// Private fields
	private long mLastDetectTime;
	/**
	 * Previous accepted sample, the baseline for the next difference; onExit resets it to zero, so
	 * the first sample after re-entry is measured against zero.
	 */
	private float m_DeviceLastX;
	private float m_DeviceLastY;
	private float m_DeviceLastZ;
	private boolean m_DeviceShaking;
	/**
	 * True while the accelerometer callback is registered, so enter, exit and camera changes add
	 * or remove it only once.
	 */
	private boolean m_IsSensorCallbackAdded;
	private String m_LastLabelInfo;
	/**
	 * Filled in by the callback passed to findComponent in onEnter; while it is null, labels are
	 * only stored and logged.
	 */
	private OnScreenHint m_OnScreenHint;
	private SensorManager m_SensorManager;
	
	// Callback to receive accelerometer values changes
	private final PropertyChangedCallback<float[]> m_AccelerometerValuesChangedCB = new PropertyChangedCallback<float[]>()
	{
		@Override
		public void onPropertyChanged(PropertySource source, PropertyKey<float[]> key, PropertyChangeEventArgs<float[]> e) {
			float[] newAccelerometerValues = e.getNewValue();
			final long currentTime = System.currentTimeMillis();
			// mLastDetectTime starts at zero and is never reset, so the first delta is large and
			// the first sample yields a tiny magnitude.
			final long timeDelta = currentTime - mLastDetectTime;
			if(timeDelta >= SENSOR_CHANGED_INTERVAL_TIME) {
				mLastDetectTime = currentTime;
				float x = newAccelerometerValues[0];
				float y = newAccelerometerValues[1];
				float z = newAccelerometerValues[2];
				float diffX = x - m_DeviceLastX;
				float diffY = y - m_DeviceLastY;
				float diffZ = z - m_DeviceLastZ;
				m_DeviceLastX = x;
				m_DeviceLastY = y;
				m_DeviceLastZ = z;
				// Length of the change vector divided by elapsed milliseconds; for example,
				// differences (0.6, 0.8, 0) over 20 ms give 1.0 / 20 = 0.05, below 0.08, so not
				// shaking.
				float magnitude = (float)(Math.sqrt(diffX * diffX + diffY * diffY + diffZ * diffZ) / timeDelta);
				m_DeviceShaking = magnitude > SENSOR_CHANGED_SHAKING_THRESHOLD;
				// The flag is sent for every accepted sample, shaking or not, so the controller
				// also learns when shaking stops.
				if(m_DeviceShaking) {
					Log.d(TAG, "onAccelerometerValuesChanged() - Device is shaking");
				}
				// notify controller of shaking state
				HandlerUtils.sendMessage(getController(), 10010, 0, 0, m_DeviceShaking);
			}
		}
	};
	
	
	/**
	 * Initialize new SceneClassifyUI instance.
	 * @param cameraActivity Camera activity.
	 */
	public SceneClassifyUI(CameraActivity cameraActivity)
	{
		super("Scene Classify UI", cameraActivity, SceneClassifyController.class);
	}
	
	
	/**
	 * Handle messages.
	 * @param msg Message.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case MSG_UPDATE_SCENE_CLASSIFY_INFO:
				// The sender must put a String in obj; a null label is passed on to the hint as
				// is.
				updateLabelInfo((String)msg.obj);
				break;
			case MSG_UPDATE_SCENE_CLASSIFY_RESULTS:
				// The cast is unchecked, so obj must hold a List of SceneClassifyResult or readers
				// of the property will fail later.
				setReadOnly(PROP_SCENE_CLASSIFY_RESULTS, (List<SceneClassifyResult>)msg.obj);
				break;
			default:
				super.handleMessage(msg);
		}
	}

	
	// Called when active camera changed.
	private void onCameraChanged(Camera oldCam, Camera newCam)
	{
		// Ignored until entered, since onEnter checks the camera itself; otherwise the results are
		// reset to the empty default because they belong to the previous camera.
		if(!isEntered())
			return;
		
		// check camera
		if(newCam == null || newCam.get(Camera.PROP_LENS_FACING) != Camera.LensFacing.BACK) {
			getCameraActivity().removeCallback(CameraActivity.PROP_ACCELEROMETER_VALUES, m_AccelerometerValuesChangedCB);
			m_IsSensorCallbackAdded = false;
		}
		else if(!m_IsSensorCallbackAdded) {
			getCameraActivity().addCallback(CameraActivity.PROP_ACCELEROMETER_VALUES, m_AccelerometerValuesChangedCB);
			m_IsSensorCallbackAdded = true;
		}
		
		// clear scene classify results
		setReadOnly(PROP_SCENE_CLASSIFY_RESULTS, PROP_SCENE_CLASSIFY_RESULTS.defaultValue);
	}
	
	
	/**
	 * Sends the current running state (code 10030 or 10020) before the base links the controller,
	 * so the controller gets it without waiting for PROP_IS_RUNNING to change.
	 */
	@Override
	protected void onControllerLinked(SceneClassifyController controller)
	{
		// notify capture service state (10030: running, 10020: not running)
		HandlerUtils.sendMessage(controller, getCameraActivity().get(CameraActivity.PROP_IS_RUNNING) ? 10030 : 10020);
		
		// call super
		super.onControllerLinked(controller);
	}
	
	
	@Override
	protected boolean onEnter(int flags)
	{
		if(!super.onEnter(flags))
			return false;
		
		// find component
		if(m_OnScreenHint == null)
		{
			// The callback may run later, so m_OnScreenHint can still be null after onEnter
			// returns.
			findComponent(OnScreenHint.class, (component)->{
				m_OnScreenHint = (OnScreenHint)component;
			});
		}
		
		// add Accelerometer values changed callback
		final Camera cam = getCamera();
		// Same back-facing rule as onCameraChanged, applied to the camera active at entry.
		if(cam != null && cam.get(Camera.PROP_LENS_FACING) == Camera.LensFacing.BACK) {
			getCameraActivity().addCallback(CameraActivity.PROP_ACCELEROMETER_VALUES, m_AccelerometerValuesChangedCB);
			m_IsSensorCallbackAdded = true;
		}
		
		// complete
		return true;
	}
	
	
	@Override
	protected void onExit(int flags)
	{
		if(m_IsSensorCallbackAdded)
		{
			getCameraActivity().removeCallback(CameraActivity.PROP_ACCELEROMETER_VALUES, m_AccelerometerValuesChangedCB);
			m_IsSensorCallbackAdded = false;
		}
		// Results and the sensor baseline are cleared on exit so stale values don't carry over to
		// the next entry.
		setReadOnly(PROP_SCENE_CLASSIFY_RESULTS, PROP_SCENE_CLASSIFY_RESULTS.defaultValue);
		m_DeviceLastX = 0;
		m_DeviceLastY = 0;
		m_DeviceLastZ = 0;
		super.onExit(flags);
	}
	
	
	@Override
	protected void onInitialize()
	{
		// call super
		super.onInitialize();
		
		// listen to camera change
		final CameraActivity cameraActivity = getCameraActivity();
		// These listeners stay for the component's whole life, unlike the accelerometer callback,
		// which is tied to enter and exit.
		cameraActivity.addCallback(CameraActivity.PROP_CAMERA, (s, k, e)->onCameraChanged(e.getOldValue(), e.getNewValue()));
		cameraActivity.addCallback(CameraActivity.PROP_IS_RUNNING, (s, k, e)->{
			HandlerUtils.sendMessage(getController(), e.getNewValue() ? 10030 : 10020);
		});
	}
	
	/**
	 * The label is stored and logged even when no hint component was found.
	 */
	protected void updateLabelInfo(String labelInfo){
		m_LastLabelInfo = labelInfo;
		Log.d(TAG, "updateLabelInfo() - labelInfo : " + labelInfo);
		if(m_OnScreenHint != null){
			m_OnScreenHint.showHint(m_LastLabelInfo, 32);
		}
	}
}
