/*
 * Binds to the offline picture process service and, after each saved picture, asks that service
 * whether the picture is still being processed; if it is, it starts the service with an intent
 * carrying the picture ID and file path. Binding starts from onCameraChanged once a camera exists.
 * The service reference is filled only in the binder's onServiceConnected, so saves reported
 * before that are logged and skipped. onInitialize registers the save, save-failed and camera
 * handlers and then runs the camera step once for a camera that is already set.
 */
package com.ixlalor.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.ixlalor.base.EventHandler;
import com.ixlalor.base.EventKey;
import com.ixlalor.base.EventSource;
import com.ixlalor.base.Log;
import com.ixlalor.base.PropertyChangeEventArgs;
import com.ixlalor.base.PropertyChangedCallback;
import com.ixlalor.base.PropertyKey;
import com.ixlalor.base.PropertySource;
import com.ixlalor.base.ServiceBinder;
import com.ixlalor.camera.media.MediaEventArgs;
import com.ixlalor.media.IPictureProcessService;
import com.ixlalor.media.OfflinePictureProcessService;

import org.jetbrains.annotations.NotNull;

public class OfflinePictureProcessProxy extends UIComponent {

    /**
     * Stays null until the binder reports a connection; onMediaSaved checks it before any call.
     */
    private IPictureProcessService m_OpxPictureProcessService;
    private ServiceBinder<IPictureProcessService> m_PictureProcessServiceBinder;

    OfflinePictureProcessProxy(CameraActivity cameraActivity) {
        super("Offline Picture Process Proxy", cameraActivity, true);
    }

    private void onCameraChanged(Camera oldCamera, Camera newCamera) {
        // Binding happens only for the first non-null camera; the binder check stops later camera
        // changes from binding again, and the old camera is not used.
        if (newCamera != null &&
                    m_PictureProcessServiceBinder == null) {
            Log.d(TAG, "onCameraChanged() - Find picture process service binder for full camera");
            final Intent serviceIntent = new Intent();
            // The service is named by explicit package and class name instead of by action.
            serviceIntent.setClassName("com.ixlalor.camera","com.ixlalor.media.OfflinePictureProcessService");
            m_PictureProcessServiceBinder = new ServiceBinder<IPictureProcessService>(getContext(), serviceIntent, IPictureProcessService.class) {
                @Override
                protected void onServiceConnected(@NotNull IBinder service) {
                    // The base handling runs first, and only then is the connected service read
                    // back from the binder and cached.
                    super.onServiceConnected(service);
                    m_OpxPictureProcessService = m_PictureProcessServiceBinder.getService();
                }
            };
            // Connection is asynchronous, so m_OpxPictureProcessService may still be null right
            // after this call.
            m_PictureProcessServiceBinder.connect();
        }
    }

    @Override
    protected void onDeinitialize() {
        // The binder stays set once released, so a later camera change does not bind again.
        if (m_PictureProcessServiceBinder != null) {
            m_PictureProcessServiceBinder.release();
        }
        // The binder is released before the base component deinitializes.
        super.onDeinitialize();
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();

        final CameraActivity cameraActivity = getCameraActivity();

        cameraActivity.addHandler(CameraActivity.EVENT_MEDIA_SAVED, new EventHandler<MediaEventArgs>() {
            @Override
            public void onEventReceived(EventSource source,
                                        EventKey<MediaEventArgs> key,
                                        MediaEventArgs e) {
                onMediaSaved(e.getCaptureHandle(), e.getPictureId(), e.getFilePath(), e.getContentUri());
            }
        });
        // A failed save reuses onMediaSaved with null path and URI, which ends in the "Fail to
        // save file path" warning.
        cameraActivity.addHandler(CameraActivity.EVENT_MEDIA_SAVE_FAILED, new EventHandler<MediaEventArgs>() {
            @Override
            public void onEventReceived(EventSource source,
                                        EventKey<MediaEventArgs> key,
                                        MediaEventArgs e) {
                onMediaSaved(e.getCaptureHandle(), e.getPictureId(), null, null);
            }
        });
        cameraActivity.addCallback(CameraActivity.PROP_CAMERA, new PropertyChangedCallback<Camera>() {
            @Override
            public void onPropertyChanged(PropertySource source,
                                          PropertyKey<Camera> key,
                                          PropertyChangeEventArgs<Camera> e) {
                onCameraChanged(e.getOldValue(), e.getNewValue());
            }
        });

        // The camera may already be set before the callback above is registered, so the change is
        // replayed with a null old camera.
        if (getCamera() != null) {
            onCameraChanged(null, getCamera());
        }
    }

    private void onMediaSaved(CaptureHandle captureHandle, String pictureId,
                              String filePath, Uri contentUri) {
        // Events without a capture handle are dropped silently.
        if (captureHandle == null) {
            return;
        }

        if (filePath != null) {
            if (m_OpxPictureProcessService != null) {
                try {
                    // The intent is sent only while the service still reports this picture ID as
                    // processing.
                    if (m_OpxPictureProcessService.isPictureProcessing(pictureId, 0)) {
                        Log.v(TAG, "onMediaSaved() - Send unprocessed image saved intent, capture handle : ", captureHandle,
                                ", picture id : ", pictureId,
                                ", file path : ", filePath);
                        // The intent targets OfflinePictureProcessService by class, and the action
                        // and the "PictureId" and "FilePath" extras tell it which saved file to
                        // pick up.
                        Intent actionIntent = new Intent(getContext(), OfflinePictureProcessService.class);
                        actionIntent.setAction("com.ixlalor.media.action.ON_UNPROCESSED_IMAGE_SAVED");
                        actionIntent.putExtra("PictureId", pictureId);
                        actionIntent.putExtra("FilePath", filePath);
                        getContext().startService(actionIntent);
                    }
                } catch (Throwable e) {
                    // Any Throwable from the service query or from startService is logged here and
                    // not rethrown, so a binder failure does not reach the event source.
                    Log.e(TAG, "onMediaSaved() - Error to check picture processing", e);
                }
            } else {
                Log.w(TAG, "onMediaSaved() - Fail to connect to picture process service");
            }
        } else {
            Log.w(TAG, "onMediaSaved() - Fail to save file path, capture handle : " + captureHandle + ", picture id : " + pictureId);
        }
    }
}
