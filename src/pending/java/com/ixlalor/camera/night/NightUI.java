/*
 * Drives the on-screen feedback for night photo capture: a shutter-button progress animation, a
 * hint toast, a processing dialog, and an auto-night detection animation with its hint. A capture
 * runs in stages. onCaptureStarted locks out other capture UI and starts a frame animation paced
 * by the estimated capture time. A photo-capture-state change then calls onCaptureCompleted, which
 * switches to an accelerating final animation and waits up to a timeout for offline processing.
 * onOfflinePictureProcessed is the single exit point; it releases every handle taken at start and
 * restores the toast. Messages, property callbacks and two UniqueCallbackSchedulers feed these
 * stages, and they share the current CaptureHandle as the marker of the capture in flight.
 */
package com.ixlalor.camera.night;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ixlalor.base.Handle;
import com.ixlalor.base.HandleSet;
import com.ixlalor.base.HandlerUtils;
import com.ixlalor.base.Log;
import com.ixlalor.base.PropertyKey;
import com.ixlalor.base.Rotation;
import com.ixlalor.base.ScreenSize;
import com.ixlalor.base.Settings;
import com.ixlalor.base.UniqueCallbackScheduler;
import com.ixlalor.camera.Camera;
import com.ixlalor.camera.CameraActivity;
import com.ixlalor.camera.CaptureHandle;
import com.ixlalor.camera.FlashController;
import com.ixlalor.camera.ModeUI;
import com.ixlalor.camera.NightMode;
import com.ixlalor.camera.OPCameraActivity;
import com.ixlalor.camera.PhotoCaptureState;
import com.ixlalor.camera.PictureProcessService;
import com.ixlalor.camera.R;
import com.ixlalor.camera.UIComponent;
import com.ixlalor.camera.ZoomController;
import com.ixlalor.camera.drawable.ShadowDrawable;
import com.ixlalor.camera.media.MediaType;
import com.ixlalor.camera.scene.Scene;
import com.ixlalor.camera.scene.SceneManager;
import com.ixlalor.camera.ui.CaptureButtons;
import com.ixlalor.camera.ui.OnScreenHint;
import com.ixlalor.camera.ui.ProcessingDialog;
import com.ixlalor.camera.ui.ShutterEffect;
import com.ixlalor.camera.ui.TouchAutoExposureUI;
import com.ixlalor.camera.ui.TouchAutoFocusUI;
import com.ixlalor.camera.widget.RotateRelativeLayout;
import com.ixlalor.drawable.TextShapeDrawable;
import com.ixlalor.util.AspectRatio;

/**
 * Night mode specific UI.
 */
public final class NightUI extends ModeUI<NightController> implements NightUIController
{
	// Constants
	private static final double ACCELERATION_FINAL_CAP_BTN_ANIMATION_MAX = 1.5;
	/**
	 * Bit flags for showNightToast; the capturing bit wins if both are set, and 0 selects the
	 * default steady-phone text.
	 */
	private static final int FLAG_NIGHT_TOAST_TEXT_CAPTURING = 1;
	private static final int FLAG_NIGHT_TOAST_TEXT_PROCESSING = 2;
	/**
	 * Message codes handled in handleMessage; MSG_CAPTURE_STARTED is also sent to the controller
	 * when the completion effect plays.
	 */
	static final int MSG_CAPTURE_STARTED = 10010;
	static final int MSG_OFFLINE_PROCESSING_FAILED = 10020;
	public static final int MSG_SUPER_NIGHT_IS_DETECTED = 10000;
	/**
	 * Milliseconds to wait after capture completes for offline processing before the capture is
	 * finished as interrupted.
	 */
	private static final long TIMEOUT_PROCESSING = 20000;
	
	// Private fields
	private LottieAnimationView m_AutoNightAnimation;
	private View m_AutoNightAnimationContainer;
	private RelativeLayout m_BaseView;
	/**
	 * Extra progress per second squared, applied only during the final animation.
	 */
	private double m_CaptureButtonAnimationAcceleration;
	/**
	 * Progress (0..1) already reached when the current animation stage started; frame progress is
	 * this plus velocity times seconds since start.
	 */
	private double m_CaptureButtonAnimationBaseProgress;
	/**
	 * elapsedRealtime of the current stage start; 0 means no animation is running.
	 */
	private long m_CaptureButtonAnimationStartTime;
	/**
	 * Progress per second; NaN means idle, which makes animateCaptureButton return without
	 * drawing.
	 */
	private double m_CaptureButtonAnimationVelocity = Double.NaN;
	private Handle m_CaptureButtonBgHandle;
	private CaptureButtons m_CaptureButtons;
	/**
	 * The capture in flight; results and timeouts for any other handle are ignored, and it is
	 * cleared when the capture finishes.
	 */
	private CaptureHandle m_CaptureHandle;
	private Handle m_DisableCaptureUIHandleForCapturing;
	private Handle m_DisableTouchAEHandle;
	private Handle m_DisableTouchAFHandle;
	private FlashController m_FlashController;
	private HandleSet m_Handles;
	/**
	 * Ensures the completion effect and processing dialog appear once per capture, even though
	 * both the animation end and the processing result can trigger them.
	 */
	private boolean m_IsCaptureCompleteSoundAndEffectPlayed;
	private boolean m_IsFinalCaptureButtonAnimation;
	private long m_LastCaptureButtonAnimationTime;
	private OnScreenHint m_OnScreenHint;
	private PictureProcessService m_PictureProcessService;
	private ProcessingDialog m_ProcessingDialog;
	private Handle m_ProcessingDialogHandle;
	private SceneManager m_SceneManager;
	private Settings m_Settings;
	private Handle m_ShutterAnimationDisableHandle;
	private ShutterEffect m_ShutterEffect;
	/**
	 * Set from MSG_SUPER_NIGHT_IS_DETECTED; lets toast, hint and capture tracking run even when
	 * the mode is not entered.
	 */
	private boolean m_SuperNightDetected;
	private RotateRelativeLayout m_ToastContainer;
	private TextShapeDrawable m_ToastHintDrawable;
	private Handle m_ToastHintHandle;
	private Handle m_ToastTextHandle;
	private TextView m_ToastTextView;
	private TouchAutoExposureUI m_TouchAeUI;
	private TouchAutoFocusUI m_TouchAfUI;
	private ZoomController m_ZoomController;
	
	
	/**
	 * Cleared when offline processing fails so onCaptureCompleted finishes the capture at once
	 * instead of waiting for the timeout.
	 */
	private boolean m_IsProcessingNeeded = true;
	/**
	 * Frames of the capture-button loading animation, indexed by progress; 100 entries, so
	 * progress 0.5 selects frame 50.
	 */
	private final int[] m_Drawables = {
			R.drawable.camera_night_loading_00,
			R.drawable.camera_night_loading_01,
			R.drawable.camera_night_loading_02,
			R.drawable.camera_night_loading_03,
			R.drawable.camera_night_loading_04,
			R.drawable.camera_night_loading_05,
			R.drawable.camera_night_loading_06,
			R.drawable.camera_night_loading_07,
			R.drawable.camera_night_loading_08,
			R.drawable.camera_night_loading_09,
			R.drawable.camera_night_loading_10,
			R.drawable.camera_night_loading_11,
			R.drawable.camera_night_loading_12,
			R.drawable.camera_night_loading_13,
			R.drawable.camera_night_loading_14,
			R.drawable.camera_night_loading_15,
			R.drawable.camera_night_loading_16,
			R.drawable.camera_night_loading_17,
			R.drawable.camera_night_loading_18,
			R.drawable.camera_night_loading_19,
			R.drawable.camera_night_loading_20,
			R.drawable.camera_night_loading_21,
			R.drawable.camera_night_loading_22,
			R.drawable.camera_night_loading_23,
			R.drawable.camera_night_loading_24,
			R.drawable.camera_night_loading_25,
			R.drawable.camera_night_loading_26,
			R.drawable.camera_night_loading_27,
			R.drawable.camera_night_loading_28,
			R.drawable.camera_night_loading_29,
			R.drawable.camera_night_loading_30,
			R.drawable.camera_night_loading_31,
			R.drawable.camera_night_loading_32,
			R.drawable.camera_night_loading_33,
			R.drawable.camera_night_loading_34,
			R.drawable.camera_night_loading_35,
			R.drawable.camera_night_loading_36,
			R.drawable.camera_night_loading_37,
			R.drawable.camera_night_loading_38,
			R.drawable.camera_night_loading_39,
			R.drawable.camera_night_loading_40,
			R.drawable.camera_night_loading_41,
			R.drawable.camera_night_loading_42,
			R.drawable.camera_night_loading_43,
			R.drawable.camera_night_loading_44,
			R.drawable.camera_night_loading_45,
			R.drawable.camera_night_loading_46,
			R.drawable.camera_night_loading_47,
			R.drawable.camera_night_loading_48,
			R.drawable.camera_night_loading_49,
			R.drawable.camera_night_loading_50,
			R.drawable.camera_night_loading_51,
			R.drawable.camera_night_loading_52,
			R.drawable.camera_night_loading_53,
			R.drawable.camera_night_loading_54,
			R.drawable.camera_night_loading_55,
			R.drawable.camera_night_loading_56,
			R.drawable.camera_night_loading_57,
			R.drawable.camera_night_loading_58,
			R.drawable.camera_night_loading_59,
			R.drawable.camera_night_loading_60,
			R.drawable.camera_night_loading_61,
			R.drawable.camera_night_loading_62,
			R.drawable.camera_night_loading_63,
			R.drawable.camera_night_loading_64,
			R.drawable.camera_night_loading_65,
			R.drawable.camera_night_loading_66,
			R.drawable.camera_night_loading_67,
			R.drawable.camera_night_loading_68,
			R.drawable.camera_night_loading_69,
			R.drawable.camera_night_loading_70,
			R.drawable.camera_night_loading_71,
			R.drawable.camera_night_loading_72,
			R.drawable.camera_night_loading_73,
			R.drawable.camera_night_loading_74,
			R.drawable.camera_night_loading_75,
			R.drawable.camera_night_loading_76,
			R.drawable.camera_night_loading_77,
			R.drawable.camera_night_loading_78,
			R.drawable.camera_night_loading_79,
			R.drawable.camera_night_loading_80,
			R.drawable.camera_night_loading_81,
			R.drawable.camera_night_loading_82,
			R.drawable.camera_night_loading_83,
			R.drawable.camera_night_loading_84,
			R.drawable.camera_night_loading_85,
			R.drawable.camera_night_loading_86,
			R.drawable.camera_night_loading_87,
			R.drawable.camera_night_loading_88,
			R.drawable.camera_night_loading_89,
			R.drawable.camera_night_loading_90,
			R.drawable.camera_night_loading_91,
			R.drawable.camera_night_loading_92,
			R.drawable.camera_night_loading_93,
			R.drawable.camera_night_loading_94,
			R.drawable.camera_night_loading_95,
			R.drawable.camera_night_loading_96,
			R.drawable.camera_night_loading_97,
			R.drawable.camera_night_loading_98,
			R.drawable.camera_night_loading_99,
	};
	
	
	// Private fields
	private UniqueCallbackScheduler m_AnimateCaptureButtonScheduler = new UniqueCallbackScheduler(this::animateCaptureButton);
	
	
	// Constructor
	NightUI(CameraActivity cameraActivity)
	{
		// The controller class passed here is the target of getController() messages sent from
		// this UI.
		super("Night UI", cameraActivity, NightController.class);
	}
	
	
	// Animate capture button
	private void animateCaptureButton()
	{
		// Runs only while a stage is active: a velocity is set, a start time is recorded, and the
		// capture buttons were found.
		if(Double.isNaN(this.m_CaptureButtonAnimationVelocity)
				|| this.m_CaptureButtonAnimationStartTime <= 0
				|| this.m_CaptureButtons == null)
			return;
		
		// The previous tick time is kept so the final stage can add acceleration over the real
		// interval between ticks.
		long prevTime = this.m_LastCaptureButtonAnimationTime;
		long time = SystemClock.elapsedRealtime();
		// Seconds since this stage began; progress is computed from the total elapsed time, not
		// accumulated per tick, so late ticks do not drift.
		double elapsedTime = (time - this.m_CaptureButtonAnimationStartTime) / 1000.0;
		double remainingProgress = 1.0 - this.m_CaptureButtonAnimationBaseProgress;
		double progressAdv = this.m_CaptureButtonAnimationVelocity * elapsedTime;
		this.m_LastCaptureButtonAnimationTime = time;
		
		// Reaching the end finishes the final stage and fires the completion effect; a non-final
		// stage instead holds the last frame and stops rescheduling until onCaptureCompleted
		// starts the final stage.
		if(progressAdv >= remainingProgress)
		{
			if(this.m_IsFinalCaptureButtonAnimation)
				this.stopAnimatingCaptureButton(true);
			else
			{
				// The previous background handle is closed before a new one is set so backgrounds
				// do not stack on the button.
				Handle.close(this.m_CaptureButtonBgHandle);
				this.m_CaptureButtonBgHandle = this.m_CaptureButtons.setButtonBackground(
						CaptureButtons.Button.PRIMARY, this.getCameraActivity().getDrawable(this.m_Drawables[this.m_Drawables.length - 1]), 0);
			}
		}
		else
		{
			double progress = this.m_CaptureButtonAnimationBaseProgress + progressAdv;
			// Rounding can reach the array length, for example progress 0.996 gives round(99.6) =
			// 100, so the index is clamped to the last frame, 99.
			int res = this.m_Drawables[(int)Math.min(this.m_Drawables.length - 1, Math.round(this.m_Drawables.length * progress))];
			Drawable drawable = this.getCameraActivity().getDrawable(res);
			Handle.close(this.m_CaptureButtonBgHandle);
			this.m_CaptureButtonBgHandle = this.m_CaptureButtons.setButtonBackground(CaptureButtons.Button.PRIMARY, drawable, 0);
			
			// Velocity grows only in the final stage and only after one tick has recorded a time;
			// for example, acceleration 0.375 over a 15 ms tick adds about 0.0056 per second.
			if(this.m_IsFinalCaptureButtonAnimation && prevTime > 0)
			{
				elapsedTime = (double)(time - prevTime) / 1000;
				this.m_CaptureButtonAnimationVelocity += this.m_CaptureButtonAnimationAcceleration * elapsedTime;
			}
			
			// Ticks repeat every 15 ms until the end is reached or stopAnimatingCaptureButton
			// cancels the scheduler.
			this.m_AnimateCaptureButtonScheduler.schedule(this, 15L);
		}
	}

	/**
	 * Plays or cancels the auto-night detection animation; the views are inflated lazily because
	 * detection can arrive before the mode was entered.
	 */
	private void doAutoNightAnimation(boolean on) {
		if (m_BaseView == null){
			setupUI();
		}

		if (on) {
			// init view margin
			updateAniamtionViewMargion();

			// Fades the container in over 1000 ms. The completion callback posts a 300 ms fade-out
			// and then shows the steady-phone toast and hint, but only if night is still detected
			// and no capture is running by then.
			setViewVisibility(m_AutoNightAnimationContainer, true, 1000L,null, (v, inInterruption) -> {
				getHandler().post(()->{
					setViewVisibility(m_AutoNightAnimationContainer, false, 300L, null);
				});
				if (m_SuperNightDetected && !get(PROP_IS_CAPTURING_OR_PROCESSING)) {
					showNightToast(0);
					updateAutoNightHint(true);
				}
			});

			// update view rotation
			switch (getRotation()){
				case LANDSCAPE:
					m_AutoNightAnimation.setRotation(90);
					break;
				case INVERSE_LANDSCAPE:
					m_AutoNightAnimation.setRotation(270);
					break;
				default:
					m_AutoNightAnimation.setRotation(0);
					break;
			}
			m_AutoNightAnimation.playAnimation();
		} else {
			// cancel animation
			setViewVisibility(m_AutoNightAnimationContainer, false);
		}
	}

	// Handle message
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case MSG_SUPER_NIGHT_IS_DETECTED:
				// A nonzero arg1 means night was detected; the UI is changed only while no capture
				// is in progress, so a running capture keeps its toast.
				m_SuperNightDetected = msg.arg1 != 0;
				if (!get(PROP_IS_CAPTURING_OR_PROCESSING)) {
						if (m_SuperNightDetected) {
							doAutoNightAnimation(true);
						} else {
							// auto night animation
							doAutoNightAnimation(false);
							updateAutoNightHint(false);
							hideNightToast();
						}
				}
				break;
			case MSG_CAPTURE_STARTED:
				// arg1 carries whether a night-mode photo is being captured and arg2 the estimated
				// capture time in milliseconds.
				this.onCaptureStarted((CaptureHandle)msg.obj, (msg.arg1 != 0), msg.arg2);
				break;
			case MSG_OFFLINE_PROCESSING_FAILED:
				// A failure for a capture that is not current is ignored. If the processing
				// timeout is already scheduled, onCaptureCompleted has run and is waiting, so the
				// capture is finished now; otherwise onCaptureCompleted will finish it when it
				// sees the flag cleared.
				if(Handle.isValid(this.m_CaptureHandle))
				{
					Log.w(TAG, "Offline processing failed");
					this.m_IsProcessingNeeded = false;
					if(this.m_ProcessingTimeoutScheduler.isScheduled())
						this.onOfflinePictureProcessed(this.m_CaptureHandle, false);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}

	/**
	 * Hide night toast.
	 */
	private void hideNightToast()
	{
		// Without an inflated base view there is no toast to hide; the text is cleared and
		// PROP_IS_VISIBLE reset so the next showNightToast runs its full show path.
		if(m_BaseView != null)
		{
			Log.v(TAG, "hideToast() - hide night toast");
			m_ToastTextView.setText("");
			this.setReadOnly(NightUIController.PROP_IS_VISIBLE, false);
			this.setViewVisibility(this.m_ToastContainer, false, 0L, null);
		}
	}
	
	
	// Called when capture button animation is completed
	private void onCaptureButtonAnimationCompleted()
	{
		// Reached only when the final button animation runs to its end while a stage was active.
		this.playCaptureCompleteSoundAndEffect();
	}
	
	
	// Called when media capturing is completed
	private void onCaptureCompleted()
	{
		// Clears a stale handle if the capture flag was already reset, so later processing results
		// for it are ignored.
		if(!Handle.isValid(this.m_CaptureHandle))
			return;
		if(!this.get(PROP_IS_CAPTURING_OR_PROCESSING))
		{
			Log.w(TAG, "onCaptureCompleted() - Not capturing");
			this.m_CaptureHandle = null;
			return;
		}
		Log.v(TAG, "onCaptureCompleted()");
		// Switches to the final accelerating stage, which carries on from the progress already
		// reached.
		this.startAnimatingCaptureButton(0, true);
		// While processing is expected, the 20-second timeout guarantees onOfflinePictureProcessed
		// eventually runs even if no result arrives.
		if(this.m_IsProcessingNeeded)
			this.m_ProcessingTimeoutScheduler.reschedule(this, TIMEOUT_PROCESSING);
		else
			this.onOfflinePictureProcessed(this.m_CaptureHandle, false);
	}
	
	
	// Called when media capturing action begins
	private void onCaptureStarted(@NonNull CaptureHandle handle, boolean isCapturingNightModePhoto, long estimatedMgAiCaptureTime)
	{
		// Proceeds if the mode is entered or night has been detected outside it; returns only when
		// both are false.
		if (!this.isEntered() && m_SuperNightDetected != true){
			Log.w(TAG, "onCaptureStarted() - No entered");
			return;
		}
		if(!isCapturingNightModePhoto)
		{
			Log.w(TAG, "onCaptureStarted() - Not capturing night mode photo");
			return;
		}
		CameraActivity cameraActivity = this.getCameraActivity();
		// Only the STARTING and CAPTURING states begin tracking; any other state is logged and
		// ignored.
		switch(cameraActivity.get(CameraActivity.PROP_PHOTO_CAPTURE_STATE))
		{
			case CAPTURING:
			case STARTING:
				Log.d(TAG, "onCaptureStarted() - Handle : ", handle);
				this.m_CaptureHandle = handle;
				this.m_IsCaptureCompleteSoundAndEffectPlayed = false;
				// Per-capture state is reset here, so a new capture always starts expecting
				// offline processing and with the effect not yet played.
				this.m_IsProcessingNeeded = true;
				this.setReadOnly(PROP_IS_CAPTURING_OR_PROCESSING, true);
				// Each disable handle is taken only if one is not already held, so a repeated
				// start does not leak a second handle that onOfflinePictureProcessed would never
				// close.
				if(!Handle.isValid(this.m_DisableCaptureUIHandleForCapturing))
					this.m_DisableCaptureUIHandleForCapturing = this.getCameraActivity().disableCaptureUI("Capture night node photo");
				if(!Handle.isValid(this.m_ShutterAnimationDisableHandle) && this.m_ShutterEffect != null)
					this.m_ShutterAnimationDisableHandle = this.m_ShutterEffect.disableAutoShutterAnimation();
				if(this.m_TouchAeUI != null && !Handle.isValid(this.m_DisableTouchAEHandle))
					this.m_DisableTouchAEHandle = this.m_TouchAeUI.disableTouchAutoExposure();
				if(this.m_TouchAfUI != null && !Handle.isValid(this.m_DisableTouchAFHandle))
					this.m_DisableTouchAFHandle = this.m_TouchAfUI.disableTouchAutoFocus();
				this.showNightToast(FLAG_NIGHT_TOAST_TEXT_CAPTURING);
				this.startAnimatingCaptureButton(estimatedMgAiCaptureTime, false);
				if(this.m_Settings == null)
					this.m_Settings = this.getSettings();
				// The stored count is capped at 10; once it reaches 10, showNightToast with flag 0
				// no longer shows the default hint.
				int capturedCount = this.m_Settings.getInt("NightModeCapturedCount", 0);
				if(capturedCount < 10)
					this.m_Settings.set("NightModeCapturedCount", ++capturedCount);
				break;
			
			default:
				Log.w(TAG, "onCaptureStarted() - Invalid capture state : " + cameraActivity.get(CameraActivity.PROP_PHOTO_CAPTURE_STATE));
				break;
		}
	}
	
	
	// Called when entering mode
	@Override
	protected boolean onEnter(int flags)
	{
		// Every resource taken below goes into m_Handles so onExit can release all of them with
		// one close.
		if(!super.onEnter(flags))
			return false;
		
		// get components
		CameraActivity cameraActivity = this.getCameraActivity();
		if(this.m_FlashController == null)
			this.m_FlashController = cameraActivity.findComponent(FlashController.class);
		if(this.m_ZoomController == null)
			this.m_ZoomController = this.findComponent(ZoomController.class);
		
		if(this.m_SceneManager == null)
			this.m_SceneManager = this.findComponent(SceneManager.class);
		
		// apply parameters
		this.m_Handles = new HandleSet();
		// The camera lock is acquired before the media type switch, so a failed switch must close
		// the set to release it before returning false.
		this.m_Handles.addHandle(cameraActivity.lockCamera(Camera.LensFacing.BACK));
		if(!cameraActivity.setMediaType(MediaType.PHOTO))
		{
			Log.e(TAG, "onEnter() - Fail to change to photo mode");
			this.m_Handles = Handle.close(this.m_Handles);
			return false;
		}
		if(this.m_FlashController != null)
			this.m_Handles.addHandle(this.m_FlashController.disableFlash(FlashController.FlashDisabledReason.NOT_SUPPORTED_IN_CAPTURE_MODE, 0));
		// Adds the handle returned by setDefaultScene with Scene.NO_SCENE and 2 to the set, so
		// onExit releases it.
		if(this.m_SceneManager != null)
			this.m_Handles.addHandle(this.m_SceneManager.setDefaultScene(Scene.NO_SCENE, 2));
		
		if(this.m_ZoomController != null)
			this.m_Handles.addHandle(this.m_ZoomController.lockZoom(0));
		this.m_Handles.addHandle(cameraActivity.disableBurstPhotoCapture());
		this.m_Handles.addHandle(cameraActivity.disableFastShotToShot());
		
		// setup UI
		this.setupUI();
		
		// Detection state is reset on entry, and updateAutoNightHint(false) closes any leftover
		// hint.
		m_SuperNightDetected = false;
		this.updateAutoNightHint(m_SuperNightDetected);
		return true;
	}
	
	
	// Called when exiting mode
	@Override
	protected void onExit(int flags)
	{
		// clear parameters
		this.m_Handles = Handle.close(this.m_Handles);
		
		// During capture or processing the toast is left up; onOfflinePictureProcessed later
		// decides whether to hide it.
		if (!get(PROP_IS_CAPTURING_OR_PROCESSING)) {
			hideNightToast();
		}
		
		super.onExit(flags);
	}
	
	
	// Called when initializing
	@Override
	protected void onInitialize()
	{
		// call super
		super.onInitialize();
		
		// get components
		this.findComponent(ProcessingDialog.class, (pd)->{
			this.m_ProcessingDialog = pd;
		});
		this.findComponent(ShutterEffect.class, (shutterEffect)->{
			this.m_ShutterEffect = shutterEffect;
		});
		this.findComponent(TouchAutoExposureUI.class, (ui)->{
			this.m_TouchAeUI = ui;
		});
		this.findComponent(TouchAutoFocusUI.class, (ui)->{
			this.m_TouchAfUI = ui;
		});
		CameraActivity cameraActivity = this.getCameraActivity();
		// Once preview frames arrive in the entered mode, the default hint toast is offered,
		// unless a capture is running.
		cameraActivity.addCallback(CameraActivity.PROP_IS_CAMERA_PREVIEW_RECEIVED, (s, k, e)->{
			if(this.isEntered() && e.getNewValue() && !this.get(PROP_IS_CAPTURING_OR_PROCESSING)){
				this.showNightToast(0);
			}
		});
		// If the activity stops running mid-capture, pending processing for the capture is
		// cancelled and the capture is finished as interrupted, which skips the completion sound.
		cameraActivity.addCallback(CameraActivity.PROP_IS_RUNNING, (s,  k,  e)->{
			if(!e.getNewValue() && this.get(PROP_IS_CAPTURING_OR_PROCESSING))
			{
				Log.w(TAG, "Stop waiting for offline picture");
				if(this.m_PictureProcessService != null && Handle.isValid(this.m_CaptureHandle))
					this.m_PictureProcessService.cancelProcessingPictures(this.m_CaptureHandle);
				this.onOfflinePictureProcessed(this.m_CaptureHandle, true);
			}
		});

		cameraActivity.addCallback(CameraActivity.PROP_PHOTO_CAPTURE_STATE, (s, k, e)->{

			// READY restores the toast, and shows the hint only for auto-night detection outside
			// the mode. PREPARING hides the toast and resets the button animation without firing
			// its completion.
			if(this.isEntered() || m_SuperNightDetected){
				switch (e.getNewValue()){
					case READY:
						if (!get(PROP_IS_CAPTURING_OR_PROCESSING)){
							showNightToast(0);
							updateAutoNightHint(!isEntered() && m_SuperNightDetected);
						}
						break;
					case PREPARING:
						if (!get(PROP_IS_CAPTURING_OR_PROCESSING)){
							hideNightToast();
							stopAnimatingCaptureButton(false);
						}
						break;
				}
			}
			// call capture completed
			switch(e.getNewValue())
			{
				case PREPARING:
				case READY:
					if(e.getOldValue() != PhotoCaptureState.CAPTURING
							&& e.getOldValue() != PhotoCaptureState.STOPPING)
						break;
					if(Handle.isValid(this.m_CaptureHandle))
						this.onCaptureCompleted();
					break;
				default:
					break;
			}
		});
		
		// The toast views live in a stub inside the capture UI, so setupUI is retried once that UI
		// is inflated while the mode is entered.
		cameraActivity.addCallback(OPCameraActivity.PROP_IS_CAPTURE_UI_INFLATED, (obj, prop, args) -> {
			if(((Boolean)args.getNewValue()).booleanValue() && this.isEntered())
				this.setupUI();
		});

		if(this.m_CaptureButtons == null)
			this.findComponent(CaptureButtons.class, (cb)->{ this.m_CaptureButtons = cb; });
		
		this.findComponent(PictureProcessService.class, (s)->
		{
			this.m_PictureProcessService = s;
			// Processed-picture events carry a capture handle; onOfflinePictureProcessed drops any
			// that is not the current capture.
			s.addHandler(PictureProcessService.EVENT_PICTURE_PROCESSED, (service, key, e)->
			{
				if(e != null && e.getCaptureHandle() != null)
					this.onOfflinePictureProcessed(e.getCaptureHandle(), false);
			});
		});
	}
	
	
	// Called when offline picture processed
	private void onOfflinePictureProcessed(@NonNull CaptureHandle handle, boolean isInterrupted)
	{
		// Identity comparison ensures only the capture started by onCaptureStarted is finished,
		// and only once, since the handle is cleared below.
		if(this.m_CaptureHandle != handle)
			return;
		Log.d(TAG, "onOfflinePictureProcessed() - Handle : ", handle);
		this.m_ProcessingTimeoutScheduler.cancel();
		// Interrupted endings (timeout, failure after waiting, activity stopped) skip the sound
		// and effect; the flag inside prevents a second play.
		if(!isInterrupted)
			this.playCaptureCompleteSoundAndEffect();
		// Every handle taken in onCaptureStarted, plus the processing dialog, is released here,
		// and the fields are reassigned from Handle.close.
		this.m_DisableCaptureUIHandleForCapturing = Handle.close(this.m_DisableCaptureUIHandleForCapturing);
		this.m_DisableTouchAEHandle = Handle.close(this.m_DisableTouchAEHandle);
		this.m_DisableTouchAFHandle = Handle.close(this.m_DisableTouchAFHandle);
		this.m_ProcessingDialogHandle = Handle.close(this.m_ProcessingDialogHandle);
		this.m_ShutterAnimationDisableHandle = Handle.close(this.m_ShutterAnimationDisableHandle);
		this.m_CaptureHandle = null;
		this.setReadOnly(PROP_IS_CAPTURING_OR_PROCESSING, false);
		this.stopAnimatingCaptureButton(false);
		// After a capture the toast stays relevant in the mode or while night is detected;
		// otherwise it is hidden.
		if(this.isEntered() || m_SuperNightDetected){
			this.showNightToast(0);
		} else {
			this.hideNightToast();
		}
		this.updateAutoNightHint(m_SuperNightDetected);
	}
	
	
	// The callback to process UI rotation
	private final UIComponent.ViewRotationCallback m_ContainerRotationCallback = new UIComponent.ViewRotationCallback()
	{
		// Re-applies visibility from PROP_IS_VISIBLE and recomputes margins after the container
		// rotates, since margins depend on orientation.
		@Override
		public void onRotated(View view, Rotation rotation)
		{
			if(NightUI.this.get(NightUIController.PROP_IS_VISIBLE))
			{
				NightUI.this.setViewVisibility(NightUI.this.m_ToastContainer, true);
			}
			else 
			{
				NightUI.this.setViewVisibility(NightUI.this.m_ToastContainer, false);
			}
			NightUI.this.updateToastMargin();		
		}
	};
	
	
	// Called when rotation changed
	@Override
	protected void onRotationChanged(Rotation prevRotation, Rotation newRotation) {
		// call super
		super.onRotationChanged(prevRotation, newRotation);
		// rotate layout
		this.rotateLayout(this.m_ToastContainer, this.m_ContainerRotationCallback);
	}


	// Scheduler for processing timeout
	private final UniqueCallbackScheduler m_ProcessingTimeoutScheduler = new UniqueCallbackScheduler(()-> {
		// Fires TIMEOUT_PROCESSING ms after onCaptureCompleted; finishing as interrupted releases
		// the UI without the completion sound.
		if(Handle.isValid(m_CaptureHandle))
		{
			Log.e(TAG, "Timeout waiting for processing");
			onOfflinePictureProcessed(m_CaptureHandle, true);
		}
	});
	
	
	// Play capture completion sound and effect
	private void playCaptureCompleteSoundAndEffect()
	{
		// Runs at most once per capture, from either the button animation ending or processing
		// finishing, whichever comes first, and only while a capture is tracked.
		if(!this.m_IsCaptureCompleteSoundAndEffectPlayed 
				&& Handle.isValid(this.m_CaptureHandle))
		{
			HandlerUtils.sendMessage(this.getController(), MSG_CAPTURE_STARTED);
			if(this.m_ProcessingDialog != null)
			{
				// The processing dialog replaces the toast; its handle is closed in
				// onOfflinePictureProcessed.
				if(!Handle.isValid(this.m_ProcessingDialogHandle))
					this.m_ProcessingDialogHandle = this.m_ProcessingDialog.showProcessingDialog(this.getCameraActivity().getString(R.string.night_mode_toast_picturing_processing), 0);
				this.hideNightToast();
			}
			else
				Log.e(TAG, "playCaptureCompleteSoundAndEffect() - No ProcessingDialog interface");
			// The shutter animation is played manually only when this UI disabled the automatic
			// one for this capture.
			if(Handle.isValid(this.m_ShutterAnimationDisableHandle) && this.m_ShutterEffect != null)
				this.m_ShutterEffect.playShutterAnimation();
			this.m_IsCaptureCompleteSoundAndEffectPlayed = true;
		}
	}


	// Set property
	@Override
	public <TValue> boolean set(@NonNull PropertyKey<TValue> key, TValue newValue) {
		// PROP_NIGHT_MODE is routed through setNightModeProp; other keys use the inherited
		// handling.
		if(key == PROP_NIGHT_MODE)
			return this.setNightModeProp((NightMode)newValue);
		return super.set(key, newValue);
	}	
	
	
	// Set PROP_NIGHT_MODE
	private boolean setNightModeProp(NightMode newValue)
	{
		Camera camera = this.getCamera();
		if(camera == null)
			return false;
		// Only for the camera whose PROP_ID is "0" is MSG_SUPER_NIGHT_IS_DETECTED sent to the
		// controller with the new mode; any other camera stores NightMode.OFF instead.
		if(camera.get(Camera.PROP_ID).equals("0")){
			HandlerUtils.sendMessage(this.getController(), MSG_SUPER_NIGHT_IS_DETECTED, 0, 0, (Object)newValue, true);
		} else {
			newValue =  NightMode.OFF;
		}
		// A mode change resets detection and clears both the hint and the toast before the value
		// is stored.
		m_SuperNightDetected =false;
		this.updateAutoNightHint(m_SuperNightDetected);
		this.hideNightToast();
		return super.set(PROP_NIGHT_MODE, newValue);
	}
	
	
	// Setup UI
	private void setupUI() {
		// Inflates the night UI stub once; until the capture UI is inflated, m_BaseView stays null
		// and later calls try again.
		if(this.m_BaseView == null) {
				Log.v(TAG, "setupUI()");
				if(!this.getCameraActivity().get(OPCameraActivity.PROP_IS_CAPTURE_UI_INFLATED))
					Log.v(TAG, "setupUI() - capture UI is not inflated");
				else {
					this.m_BaseView = (RelativeLayout)((ViewStub)((OPCameraActivity)this.getCameraActivity()).getCaptureUIContainer().findViewById(R.id.night_ui_container)).inflate();
					this.m_ToastContainer = (RotateRelativeLayout)this.m_BaseView.findViewById(R.id.night_toast_text_container);
					this.m_ToastTextView = (TextView)this.m_BaseView.findViewById(R.id.night_toast_text);
					m_AutoNightAnimationContainer = this.m_BaseView.findViewById(R.id.auto_night_animation_container);
					m_AutoNightAnimation = (LottieAnimationView)this.m_BaseView.findViewById(R.id.auto_night_animation_view);
					// Registering the Lottie view for auto-rotation keeps it oriented on later
					// rotation changes.
					this.addAutoRotateView(m_AutoNightAnimation);
				}
		}
	}

	// Show night toast
	@Override
	public Handle showNightToast(int Flag)
	{
		if(this.m_BaseView == null)
			this.setupUI();

		// update toast text
		if ((Flag & FLAG_NIGHT_TOAST_TEXT_CAPTURING) != 0){
			this.m_ToastTextView.setText(R.string.night_mode_toast_capturing_steady);
			Log.v(TAG, "showNightToast() - FLAG_NIGHT_TOAST_TEXT_CAPTURING");
		} else if ((Flag & FLAG_NIGHT_TOAST_TEXT_PROCESSING) != 0){
				this.m_ToastTextView.setText(R.string.night_mode_toast_picturing_processing);
				Log.v(TAG, "showNightToast() - FLAG_NIGHT_TOAST_TEXT_PROCESSING");
		} else {
				if (this.m_Settings == null) {
						this.m_Settings = getSettings();
				}
				if (this.m_Settings.getInt("NightModeCapturedCount", 0) < 10 ) {
						if (m_SuperNightDetected) {
								m_ToastTextView.setText(R.string.night_mode_toast_steady_phone);
						} else {
								return null;
						}
				} else {
						return null;
				}
		}

		Handle textHandle = null;

		// If the toast is already visible, only the text changes and the existing handle is
		// returned, so callers share one handle.
		if(this.get(NightUIController.PROP_IS_VISIBLE)) {
			textHandle = this.m_ToastTextHandle;
		} else {
			Log.v(TAG, "showNightToast()");
			updateToastMargin();
			rotateLayout(m_ToastContainer, 0L);
			setViewVisibility(m_ToastContainer, true, 300L, null);

			// Closing the returned handle hides the toast.
			textHandle =this.m_ToastTextHandle = new Handle("Night Toast") {
				@Override
				protected void onClose(int flags) {
					hideNightToast();
				}
			};

			this.setReadOnly(PROP_IS_VISIBLE, true);
		}

		return textHandle;
	}
	
	
	// Start animating capture button
	private void startAnimatingCaptureButton(long estimatedMgAiCaptureTime, boolean isFinalAnimation)
	{
		// Without capture buttons nothing is animated; the previous start time is read before it
		// is overwritten so the final stage can carry progress forward.
		if(this.m_CaptureButtons == null)
			return;
		long prevStartTime = this.m_CaptureButtonAnimationStartTime;
		long time = SystemClock.elapsedRealtime();
		this.m_CaptureButtonAnimationStartTime = time;
		this.m_IsFinalCaptureButtonAnimation = isFinalAnimation;
		this.m_LastCaptureButtonAnimationTime = time;
		if(isFinalAnimation)
		{
			// update base progress
			if(prevStartTime > 0)
			{
				// Progress reached so far: velocity 0.25 per second over 3 s gives base 0.75, and
				// acceleration becomes 1.5 × (1 − 0.75) = 0.375. A capture longer than its
				// estimate gives a base above 1, so the next tick ends the animation at once.
				double elapsedTime = (time - prevStartTime) / 1000.0;
				this.m_CaptureButtonAnimationBaseProgress = this.m_CaptureButtonAnimationVelocity * elapsedTime;
			}
			else
				this.m_CaptureButtonAnimationBaseProgress = 0;
			
			// update acceleration
			this.m_CaptureButtonAnimationAcceleration = ACCELERATION_FINAL_CAP_BTN_ANIMATION_MAX * (1.0 - this.m_CaptureButtonAnimationBaseProgress);
		}
		else
		{
			// The first stage spans the estimated time: 1000 / 4000 ms gives 0.25 progress per
			// second, reaching the last frame after 4 s. Velocity is kept for the final stage,
			// which reuses it.
			this.m_CaptureButtonAnimationBaseProgress = 0;
			this.m_CaptureButtonAnimationVelocity = 1000.0 / estimatedMgAiCaptureTime;
		}
		this.m_AnimateCaptureButtonScheduler.reschedule(this, 15L);
	}
	
	
	// Stop animating capture button
	private void stopAnimatingCaptureButton(boolean isFinalUIUpdated)
	{
		// Whether a stage was active is captured before the reset, so the completion callback
		// fires only for an animation that was actually running.
		boolean isInAnimation = (this.m_CaptureButtonAnimationStartTime > 0);
		
		Handle.close(this.m_CaptureButtonBgHandle);
		// All stage state returns to idle: start time 0 and velocity NaN make pending ticks return
		// immediately.
		this.m_AnimateCaptureButtonScheduler.cancel();
		this.m_CaptureButtonAnimationAcceleration = 0;
		this.m_CaptureButtonAnimationStartTime = 0;
		this.m_CaptureButtonAnimationVelocity = Double.NaN;
		this.m_IsFinalCaptureButtonAnimation = false;
		this.m_LastCaptureButtonAnimationTime = 0;

		if(isFinalUIUpdated && isInAnimation)
			this.onCaptureButtonAnimationCompleted();
	}
	
	/**
	 * Positions the auto-night animation vertically, centred on the preview's middle area above
	 * the capture bar, using preview size, screen size and dimension resources.
	 */
	private void updateAniamtionViewMargion() {
		Resources res = this.getCameraActivity().getResources();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.m_AutoNightAnimation.getLayoutParams();
		
		// Calculate top margin
		final Size previewSize = this.getCameraActivity().get(CameraActivity.PROP_CAMERA_PREVIEW_SIZE);
		boolean is1x1Ratio = previewSize.getWidth() == previewSize.getHeight();
		ScreenSize screenSize = this.getScreenSize();
		
		int captureBarHeight = 0;
		// Screens at least as wide as 2:1 use the taller capture-bar dimension.
		if(screenSize.getAspectRatio().landscapeRatio >= AspectRatio.RATIO_2x1.landscapeRatio)
			captureBarHeight = res.getDimensionPixelSize(R.dimen.capture_bar_height_2x1);
		else
			captureBarHeight = res.getDimensionPixelSize(R.dimen.capture_bar_height);
		
		int viewHeight = res.getDimensionPixelOffset(R.dimen.night_auto_night_animation_view_size);
		
		// For square previews the top margin is screen height minus half the preview height, minus
		// the capture bar, minus half the view; for example, 2340 − 1080/2 − bar − view/2.
		if(is1x1Ratio)
			params.setMargins(0, screenSize.getHeight() - previewSize.getHeight() / 2
					- captureBarHeight - viewHeight / 2, 0, 0);
		else
		{
			// Other previews take the screen height minus half of the width scaled by the 4:3
			// landscape ratio.
			int previewBottom = screenSize.getHeight() - (int)(screenSize.getWidth()
							* AspectRatio.RATIO_4x3.landscapeRatio / 2.0F);
			int margin = previewBottom - captureBarHeight - viewHeight / 2;
			params.setMargins(0, margin, 0, 0);
		}
		this.m_AutoNightAnimation.setLayoutParams(params);
	}
	
	
	// Update toast margin according to current rotation
	private void updateToastMargin()
	{
		// Requires setupUI to have inflated the toast text view; the margins depend on rotation
		// and on whether the preview is square.
		Resources res = this.getCameraActivity().getResources();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.m_ToastTextView.getLayoutParams();
		
		final Size previewSize = this.getCameraActivity().get(CameraActivity.PROP_CAMERA_PREVIEW_SIZE);
		boolean is1x1Ratio = previewSize.getWidth() == previewSize.getHeight(); 
		ScreenSize screenSize = this.getScreenSize();
		
		// Update margin for each rotations
		switch(this.getRotation())
		{
		case LANDSCAPE:
			int startMargin = res.getDimensionPixelSize(R.dimen.night_toast_text_landscape_margin_start);
			int endMargin = res.getDimensionPixelSize(R.dimen.night_toast_text_landscape_margin_end);

			// For square previews the end margin comes from the 1x1 dimension, and the start
			// margin is the screen height less that margin and the maximum text width.
			if (is1x1Ratio)
			{
				endMargin = res.getDimensionPixelOffset(R.dimen.night_toast_text_landscape_1x1_margin_end);
				startMargin = screenSize.getHeight() - endMargin - res.getDimensionPixelOffset
						(R.dimen.night_toast_text_max_width);
			}
					
			params.setMargins(startMargin, res.getDimensionPixelSize(R.dimen.night_toast_text_landscape_margin_top)
					, endMargin, 0);
			break;

		case INVERSE_LANDSCAPE:
			// Inverse landscape mirrors landscape by swapping the start and end dimensions,
			// including the square-preview calculation.
			int invertStartMargin = res.getDimensionPixelSize(R.dimen.night_toast_text_landscape_margin_end);
			int invertEndMargin = res.getDimensionPixelSize(R.dimen.night_toast_text_landscape_margin_start);
			if (is1x1Ratio)
			{
				invertStartMargin = res.getDimensionPixelOffset(R.dimen.night_toast_text_landscape_1x1_margin_end);
				invertEndMargin = screenSize.getHeight() - invertStartMargin - res.getDimensionPixelOffset
						(R.dimen.night_toast_text_max_width);
			}
					
			params.setMargins(invertStartMargin, res.getDimensionPixelSize(R.dimen.night_toast_text_landscape_margin_top)
					, invertEndMargin, 0);
			break;

		default:
			params.setMargins(res.getDimensionPixelSize(R.dimen.night_toast_text_portrait_margin_start),
					res.getDimensionPixelSize(R.dimen.night_toast_text_portrait_margin_top),
					res.getDimensionPixelSize(R.dimen.night_toast_text_portrait_margin_end), 0);
			break;
		}

		this.m_ToastTextView.setLayoutParams(params);
	}
	
	/**
	 * Shows or updates the on-screen hint only when asked to and night is detected; asking to hide
	 * always closes the hint handle.
	 */
	private void updateAutoNightHint(boolean showToast){
		Log.d(TAG, "updateAutoNightHint() - show night screen hint: " + showToast);
		if (showToast) {
			if (m_SuperNightDetected) {
				// The text-shape drawable is built once and reused for later hints.
				if (m_ToastHintDrawable == null) {
		            Context baseContext = this.getCameraActivity().getBaseContext();
		            float shadowRadius = baseContext.getResources().getDimensionPixelOffset(R.dimen.night_auto_night_toast_text_radius);
		            float[] radii = {shadowRadius, shadowRadius, shadowRadius, shadowRadius, shadowRadius, shadowRadius, 
		            		shadowRadius, shadowRadius};
		            RectShape m_Shape = new RoundRectShape(radii, null, null);
		    		Drawable drawable = baseContext.getDrawable(R.drawable.toast_night_mode_hint);
		    		// shape with text
		            m_ToastHintDrawable = new TextShapeDrawable(baseContext,
		                    R.style.TextShapeDrawable, baseContext.getString(R.string.night_mode_auto_night_toast), m_Shape);
		            m_ToastHintDrawable.setDrawable(drawable);
		        }
				
		        if(m_OnScreenHint == null)
		            m_OnScreenHint = this.findComponent(OnScreenHint.class);
		        if(m_OnScreenHint != null) {
					ShadowDrawable shadowDrawable = new ShadowDrawable(
							this.getCameraActivity(), m_ToastHintDrawable, R.style.OnScreenHintToastShadowStyle);

					final int shadowRadius = this.getCameraActivity().getResources().getDimensionPixelSize(R.dimen.on_screen_hint_shadow_raidus);
					final int shadowDy = this.getCameraActivity().getResources().getInteger(R.integer.on_screen_hint_shadow_dy);
					// Padding equals the shadow radius on each side, with the bottom extended by
					// the vertical shadow offset so the shadow is not clipped.
					shadowDrawable.setPaddings(shadowRadius, shadowRadius, shadowRadius, shadowRadius + shadowDy);

					// An existing hint is updated in place; a new one is not shown while a burst
					// photo capture is in progress.
					if (Handle.isValid(m_ToastHintHandle)) {
						m_OnScreenHint.updateHint(m_ToastHintHandle, shadowDrawable, 0);
					} else {
						if (!this.getCameraActivity().get(CameraActivity.PROP_IS_BURST_PHOTO_ON_CAPTURE)){
							m_ToastHintHandle = m_OnScreenHint.showHint(shadowDrawable, null, Gravity.CENTER);
						}
					}
				} else {
					Log.w(TAG, "updateToast() - No OnScreenHint");
				}
			}
		} else {
			Handle.close(m_ToastHintHandle);
		}
	}
}
