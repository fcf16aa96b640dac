package com.ixlalor.camera.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.location.LocationManager;
import android.hardware.input.InputManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.ixlalor.base.BaseActivity;
import com.ixlalor.base.EventArgs;
import com.ixlalor.base.EventHandler;
import com.ixlalor.base.EventKey;
import com.ixlalor.base.EventSource;
import com.ixlalor.base.GlobalContext;
import com.ixlalor.base.PropertyKey;
import com.ixlalor.base.PropertySource;
import com.ixlalor.base.component.ComponentOwner;
import com.ixlalor.threading.Dispatcher;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in starting the camera app inside Robolectric, and nothing more: the device's
 * cameras and the app's permissions (granted, or asked for through the system's permission request),
 * the launcher intent to {@code CameraEntry}, the hand-over to the activity it starts, the surfaces a
 * window would create, and the touches and keys of a person.
 * What it then prints is read from the app itself.
 *
 * <p>The app's classes are named by string and reached by reflection, so this compiles while they
 * still wait in {@code src/pending/java}.
 */
public final class CameraStart {

    /** Package of the app, as the manifest names it. */
    public static final String PACKAGE = "com.ixlalor.camera";

    /** Launcher activity named in the manifest. */
    public static final String ENTRY = PACKAGE + ".CameraEntry";

    /** Milliseconds given to the app after it resumes to show its first-start dialogs. */
    private static final long FIRST_DIALOG_MS = 500;

    /** Prefix of the vendor's capture request keys. */
    private static final String VENDOR_REQUEST_KEYS = "com.ixlalor.camera2.metadata.";

    /** Simulated milliseconds passed with each step of a wait. */
    private static final long STEP_MS = 10;

    /** Milliseconds from one frame of the display to the next (60 frames a second). */
    private static final long FRAME_MS = 16;

    /**
     * The device's display: a phone's 1080 x 2400 pixels at 480 dpi (Robolectric's default, 320 x 470
     * at 160 dpi, is no phone's and lays the camera screen's bottom bar into the gesture strip).
     */
    private static final String DISPLAY = "w360dp-h800dp-xxhdpi";

    /** Back camera ID of the device. */
    public static final String BACK_CAMERA_ID = "0";

    /** Front camera ID of the device. */
    public static final String FRONT_CAMERA_ID = "1";

    /** Name of the input device of the phone's own keys. */
    private static final String PHONE_KEYS = "gpio-keys";

    /** Camera HAL's format of JPEG output (the builder takes HAL formats). */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    /** Camera HAL's format of YUV_420_888 output. */
    private static final int HAL_PIXEL_FORMAT_YCBCR_420_888 = 0x23;

    /**
     * The platform's permissions that a phone's package manager knows as dangerous (granted only when the user
     * allows them), of those the manifest asks for.
     */
    private static final Set<String> DANGEROUS_PERMISSIONS = Set.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);

    /** The platform's permissions that a phone's package manager knows as normal (granted at install), of those the manifest asks for. */
    private static final Set<String> NORMAL_PERMISSIONS = Set.of(Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);

    /** Lifecycle state of each activity the host started, by activity. */
    private final Map<Activity, String> lifecycle = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Controller of each activity the host started, by activity. */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();

    /** Surface views whose surface the host has created. */
    private final Set<SurfaceView> createdSurfaces = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Files found on storage before the app started. */
    private final Set<String> filesBefore = new TreeSet<>();

    /** Files of the media the app's file manager reported saved, in order. */
    private final List<String> mediaSaved = Collections.synchronizedList(new ArrayList<>());

    /** Clock (SystemClock.uptimeMillis()) of each saved-media event, in order. */
    private final List<Long> mediaSavedAt = Collections.synchronizedList(new ArrayList<>());

    /** Failures raised by the app on any thread, in order. */
    private final List<Throwable> failures = Collections.synchronizedList(new ArrayList<>());

    /** Where progress lines go. */
    private final PrintStream out;

    /** Activities the host follows, the one the entry handed over to first, the one acted on last. */
    private final List<Activity> stack = new ArrayList<>();

    /** Intent that started each followed activity for a result, by activity. */
    private final Map<Activity, Intent> resultRequests = new IdentityHashMap<>();

    /** Input device IDs the host has added, by device name. */
    private final Map<String, Integer> inputDevices = new LinkedHashMap<>();

    /** The activity acted on (the last the app started and the host followed), or null. */
    private Activity activity;

    /** Clock (SystemClock.uptimeMillis()) of the display's next frame. */
    private long nextFrame;

    /** The system's permission request shown over the activity acted on (the app's request for its result), or null. */
    private ShadowActivity.IntentForResult permissionRequest;

    /** Bitmap the display draws the windows into, the size of the last window drawn. */
    private Bitmap frame;

    /**
     * Create a host printing progress to the given stream.
     * @param out Stream for progress lines.
     */
    public CameraStart(PrintStream out) {
        this.out = out;
    }

    /**
     * The activity that the entry handed over to, or null if none was started.
     * @return Camera activity.
     */
    public Activity getActivity() {
        // The first followed activity stays the camera activity after others are started over it;
        // before any is followed, the activity being started is returned.
        return this.stack.isEmpty() ? this.activity : this.stack.get(0);
    }

    /**
     * Files written under the external storage and the app's data directory since the start.
     * @return Paths, relative to the external storage directory where so, each with its size.
     */
    public List<String> getFilesSaved() {
        // Each entry carries the file's size, so a file that changed size counts as saved, while a
        // removed one does not show.
        List<String> saved = new ArrayList<>(this.listFiles(RuntimeEnvironment.getApplication()));
        saved.removeAll(this.filesBefore);
        return saved;
    }

    /**
     * Files of the media the app's file manager reported saved so far (FileManager.EVENT_MEDIA_SAVED).
     * @return File paths in order.
     */
    public List<String> getMediaSaved() {
        // The copy is made under the list's lock, because the app's threads add to the list.
        synchronized (this.mediaSaved) {
            return new ArrayList<>(this.mediaSaved);
        }
    }

    /**
     * Failures the app raised so far.
     * @return Failures in order.
     */
    public List<Throwable> getFailures() {
        synchronized (this.failures) {
            return new ArrayList<>(this.failures);
        }
    }

    /**
     * Start the app as a launcher does: cameras and permissions of the device, launcher intent to the
     * entry, the entry's hand-over followed to the activity it starts, which is taken to resumed.
     * @param settleMs Milliseconds the app is given afterwards to open its camera and start preview.
     * @return The activity handed over to, or null when the start stopped before it.
     */
    public Activity launch(long settleMs) {
        return this.launch(ENTRY, settleMs);
    }

    /**
     * Start the app from the given launcher activity, as {@link #launch(long)} does.
     * @param entryName Class name of the launcher activity.
     * @param settleMs Milliseconds the app is given afterwards.
     * @return The activity handed over to, or null when the start stopped before it.
     */
    Activity launch(String entryName, long settleMs) {
        return this.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), entryName), settleMs);
    }

    /**
     * Start the app with the given intent (e.g. another app's capture intent), as {@link #launch(long)}
     * does; an activity that hands over to none is itself the activity acted on.
     * @param launch Intent naming the activity to start.
     * @param settleMs Milliseconds the app is given afterwards.
     * @return The activity handed over to, or null when the start stopped before it.
     */
    public Activity launch(Intent launch, long settleMs) {
        // The qualifiers are set before any activity is built, so the first layout already uses
        // the phone's display.
        RuntimeEnvironment.setQualifiers(DISPLAY);
        // the display's frames come as the clock runs, as on a phone (Robolectric's own move the clock on)
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS));
        Application app = RuntimeEnvironment.getApplication();
        // The entry's class name comes from the intent's component, so the intent must name one.
        String entryName = launch.getComponent().getClassName();
        this.out.println("start: application " + app.getClass().getName());
        // Uncaught exceptions on any thread are recorded as failures instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> this.fail("thread " + t.getName(), e));
        // The recorder is registered before any activity exists, so the lifecycle map sees every
        // activity from its creation.
        app.registerActivityLifecycleCallbacks(new LifecycleRecorder());
        // Cameras, permissions, location and media store are in place before the entry is built,
        // so they exist from its first callback.
        this.addCameras(app);
        VendorPhone.install(app, this.out);
        this.grantRequestedPermissions(app, "ask".equals(System.getProperty("start.permissions")));
        this.giveLocationFix(app);
        HostMediaStore.install();
        // the public directories (DCIM, Pictures, ...) are on the external storage, as on a phone
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The snapshot is taken after the host has set up storage and before the app runs, so only
        // the app's writes count as saved.
        this.filesBefore.addAll(this.listFiles(app));

        // launcher intent to the entry
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> entryController;
        try {
            entryController = Robolectric.buildActivity(activityClass(entryName), launch);
            this.controllers.put(entryController.get(), entryController);
            entryController.create();
            // an activity finishing in onCreate() is neither started nor resumed by the system
            if (!entryController.get().isFinishing())
                entryController.start().postCreate(null).resume().visible();
        } catch (Throwable e) {
            this.fail("starting " + entryName, e);
            return null;
        }
        Activity entry = entryController.get();
        // settle(0) runs what is due now without moving the clock, so a hand-over posted by the
        // entry's callbacks is seen below.
        this.settle(0);

        // follow the hand-over
        Intent next = shadowOf(entry).getNextStartedActivity();
        // An entry that starts nothing and stays open is itself the activity acted on.
        if ((next == null || next.getComponent() == null) && !entry.isFinishing())
            return this.settleStarted(entry, settleMs);
        // Here the entry started nothing and is finishing, so the start ends without an activity.
        if (next == null || next.getComponent() == null) {
            this.out.println("start: " + simpleName(entry) + " started no activity");
            return null;
        }
        this.out.println("start: " + simpleName(entry) + " hands over to " + next.getComponent().getClassName());
        try {
            // The entry pauses before the next activity is created, as the system orders it; an
            // entry that finished in onCreate was never resumed and is not paused.
            if ("RESUMED".equals(this.lifecycle.get(entry)))
                entryController.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(next.getComponent().getClassName()), next);
            this.activity = controller.get();
            this.controllers.put(this.activity, controller);
            // If this fails, the failure is recorded and the entry is still taken down below.
            controller.setup();
        } catch (Throwable e) {
            this.fail("starting " + next.getComponent().getClassName(), e);
        }
        try {
            // The entry stops only after the next activity has resumed. It is destroyed only if it
            // is finishing; otherwise it stays stopped under the next one.
            if ("PAUSED".equals(this.lifecycle.get(entry)))
                entryController.stop();
            if (entry.isFinishing())
                entryController.destroy();
        } catch (Throwable e) {
            this.fail("stopping " + simpleName(entry), e);
        }
        return this.settleStarted(this.activity, settleMs);
    }

    // Let the started activity settle: listen to saved media, answer the first-start dialogs.
    private Activity settleStarted(Activity started, long settleMs) {
        this.activity = started;
        this.stack.add(started);
        this.listenToMediaSaved();
        // A short settle lets the first-start dialogs show before they are answered; the window
        // gets the focus only afterwards, while no dialog is over it.
        this.settle(FIRST_DIALOG_MS);
        this.answerFirstStartDialogs();
        this.focusWindow();
        this.settle(settleMs);
        return this.activity;
    }

    /**
     * Answer the dialogs the app shows on its first start (its privacy notice) as a person starting
     * it for the first time does: tap the positive button of each shown dialog, and print it.
     */
    private void answerFirstStartDialogs() {
        // The loop works on a copy, because answering one dialog may dismiss it or show another.
        for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (!d.isShowing() || d.getWindow() == null)
                continue;
            // button1 is the platform's positive button; a dialog without a shown one is left for
            // the actions.
            View button = d.getWindow().getDecorView().findViewById(android.R.id.button1);
            if (button == null || !button.isShown())
                continue;
            this.out.println("start: first-start dialog answered with \"" + ((TextView) button).getText() + "\"");
            button.performClick();
            this.settle(0);
        }
    }

    /**
     * Give the activity's window the input focus, as the window manager does for the resumed activity
     * once no dialog is over it (Robolectric gives none, and views that check it ignore touches).
     */
    private void focusWindow() {
        ActivityController<? extends Activity> c = this.controllers.get(this.activity);
        // Only a resumed activity gets the focus; one paused under a permission request stays
        // unfocused.
        if (c == null || !"RESUMED".equals(this.lifecycle.get(this.activity)))
            return;
        try {
            c.windowFocusChanged(true);
        } catch (Throwable e) {
            this.fail("focusing " + simpleName(this.activity), e);
        }
    }

    /**
     * Carry out one action of a person, given as {@code tap:ID}, {@code tap:text=TEXT} (an underscore for each space),
     * {@code longpress:ID[:MS]} (held MS milliseconds), {@code swipe:left|right|up|down[:ID]}, {@code pinch:in|out[:ID]},
     * {@code key:NAME[:DEVICE]}, {@code turn:left|right[:MS]} (the phone turned, at a person's pace),
     * {@code type:TEXT} (an underscore for each space), {@code wait:MS}, {@code back}, or {@code allow} or {@code deny}
     * (the answer to the shown permission request). An activity the app starts is started as the system does and acted
     * on next; {@code back} from it returns to the one before.
     * @param action Action text.
     */
    public void perform(String action) {
        this.out.println("action: " + action + " (clock " + SystemClock.uptimeMillis() + " ms)");
        // split(":") separates every colon-delimited piece; type takes its text from the whole
        // action instead, so colons in the text survive.
        String[] parts = action.split(":");
        Activity a = this.activity;
        if (a == null) {
            this.out.println("  no activity to act on");
            return;
        }
        // The state before the action is kept so that only what the action changed is printed.
        String mode = this.describeCaptureMode(this.getActivity());
        String preview = describePreviewRequest(this.getActivity());
        // The request object itself is kept and compared by identity below, so a new request
        // counts even when its values are the same.
        CaptureRequest picture = HostCaptureSession.lastPictureRequest();
        // Saved media from this index on belong to this action.
        int saved = this.mediaSaved.size();
        try {
            switch (parts[0]) {
                case "tap":
                    this.touch(a, parts, false);
                    break;
                case "longpress":
                    this.touch(a, parts, true);
                    break;
                case "swipe":
                    this.swipe(a, parts);
                    break;
                case "pinch":
                    this.pinch(a, parts);
                    break;
                case "key":
                    this.key(a, parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : null);
                    break;
                case "wait":
                    // wait needs its number; without it the lookup throws, and the failure is
                    // recorded against the action.
                    this.settle(Long.parseLong(parts[1]));
                    break;
                case "turn":
                    // Any direction other than "left" turns right; the default duration is 2000
                    // ms.
                    HostGyroscope.turn(this, !(parts.length > 1 && parts[1].equals("left")), parts.length > 2 ? Long.parseLong(parts[2]) : 2000);
                    break;
                case "back":
                    this.key(a, "BACK", null);
                    break;
                case "type":
                    this.type(a, action.substring(parts[0].length() + 1).replace('_', ' '));
                    break;
                case "allow":
                case "deny":
                    this.answerPermissionRequest(a, parts[0].equals("allow"));
                    break;
                default:
                    this.out.println("  unknown action (tap:ID, tap:text=TEXT, longpress:ID[:MS], swipe:DIR[:ID], pinch:in|out[:ID], key:NAME[:DEVICE], turn:left|right[:MS], type:TEXT, wait:MS, back, allow, deny)");
            }
        } catch (Throwable e) {
            this.fail("action " + action, e);
        }
        // A 200 ms settle lets the action's effects land before the states are compared.
        this.settle(200);
        if (!mode.equals(this.describeCaptureMode(this.getActivity())))
            this.out.println("  capture mode: " + this.describeCaptureMode(this.getActivity()));
        if (!preview.equals(describePreviewRequest(this.getActivity())))
            this.out.println("  preview request: " + describePreviewRequest(this.getActivity()));
        if (HostCaptureSession.lastPictureRequest() != picture) {
            this.out.println("  picture request: " + describeRequest(HostCaptureSession.lastPictureRequest())
                    + " (clock " + HostCaptureSession.lastPictureClock() + " ms)");
            this.out.println("  still capture frames: " + describeStillFrames());
        }
        for (int i = saved; i < this.mediaSaved.size(); i++)
            this.out.println("  media saved: " + this.mediaSaved.get(i) + " (clock " + this.mediaSavedAt.get(i) + " ms)");
        // what the action set going: an activity started is followed first, as the system shows it
        // before it takes a finishing one down; a finishing one is taken down, which may start another
        for (Intent started; ; ) {
            // Each started intent is taken off the application's list, so it is followed only
            // once. The loop ends when nothing was started and nothing is finishing.
            if ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                this.out.println("  the app started " + started);
                this.follow(started);
            } else if (!this.finishIfAsked())
                break;
        }
    }

    // Start an activity the app asked for as the system does: the current one pauses, the new one
    // is created, started and resumed with the window's focus, then the current one stops; a
    // result it was started for goes back to the current one when it finishes.
    private void follow(Intent intent) {
        // The intent is resolved through the package manager, so an implicit intent finds the
        // app's activity; an activity of another package is not started.
        ComponentName name = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        Activity current = this.activity;
        if (name == null || !name.getPackageName().equals(PACKAGE)) {
            this.out.println("  no activity of the app answers it");
            return;
        }
        try {
            ActivityController<? extends Activity> c = this.controllers.get(current);
            // The current activity pauses before the new one is created, as the system orders it.
            if ("RESUMED".equals(this.lifecycle.get(current)))
                c.pause();
            // The new activity gets a copy naming the component; the original intent is the one
            // kept for the result, because receiveResult matches the request by it.
            ActivityController<? extends Activity> next = Robolectric.buildActivity(activityClass(name.getClassName()), new Intent(intent).setComponent(name));
            this.controllers.put(next.get(), next);
            ShadowActivity.IntentForResult forResult = shadowOf(current).getNextStartedActivityForResult();
            // A negative request code means plain startActivity, so no result goes back.
            if (forResult != null && forResult.requestCode >= 0)
                this.resultRequests.put(next.get(), intent);
            this.activity = next.get();
            this.stack.add(this.activity);
            next.setup();
            this.settle(FRAME_MS); // the display's next frame attaches the new window's views
            // The focus comes only after the first frame, once the new window's views are
            // attached.
            next.windowFocusChanged(true);
            // A paused activity stops here; a finishing one that was never resumed is stopped from
            // STARTED.
            if ("PAUSED".equals(this.lifecycle.get(current)) || current.isFinishing() && "STARTED".equals(this.lifecycle.get(current)))
                c.stop();
            // A finishing activity leaves the stack, so back never returns to it.
            if (current.isFinishing() && !"DESTROYED".equals(this.lifecycle.get(current))) {
                this.stack.remove(current);
                c.destroy();
            }
        } catch (Throwable e) {
            this.fail("starting " + name.getClassName(), e);
        }
        this.settle(200);
        this.out.println("  " + simpleName(this.activity) + " " + this.lifecycle.get(this.activity) + ", " + simpleName(current) + " " + this.lifecycle.get(current));
    }

    /**
     * Let the given simulated milliseconds pass, as much real time passing for the app's own
     * threads, running what the main thread has due, creating the surfaces of new surface views and
     * drawing the windows each frame of the display.
     * @param ms Milliseconds to pass.
     */
    public void settle(long ms) {
        // The body runs once even for 0 ms: due work runs without the clock or real time moving.
        long passed = 0;
        do {
            try {
                // The real sleep keeps the app's own threads in step with the simulated clock, 10
                // ms of each per step.
                if (ms > 0)
                    Thread.sleep(STEP_MS);
                shadowOf(Looper.getMainLooper()).idleFor(ms > 0 ? STEP_MS : 0, TimeUnit.MILLISECONDS);
                // The check runs every step, so the permission request shows as soon as the app
                // asks.
                this.showPermissionRequest();
                if (this.activity != null)
                    this.createSurfaces(this.activity.getWindow().getDecorView());
                if (SystemClock.uptimeMillis() >= this.nextFrame) {
                    // Frames fall on a 16 ms grid: at clock 1005 the next is 1005 - 13 + 16 =
                    // 1008.
                    this.nextFrame = SystemClock.uptimeMillis() - SystemClock.uptimeMillis() % FRAME_MS + FRAME_MS;
                    this.drawWindows();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable e) {
                this.fail("main thread", e);
            }
            // Time passes in 10 ms steps, so ms is rounded up to a multiple of 10: 25 passes 30.
            passed += STEP_MS;
        } while (passed < ms);
    }

    // Show the system's permission request once the app asks (Activity.requestPermissions starts the
    // permission controller's activity for a result), as a phone does: the activity acted on pauses under its
    // dialog and loses the window's focus; print what was asked and the request code.
    private void showPermissionRequest() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is only peeked at, so other started intents stay for perform to follow.
        Intent next = shadowOf(app).peekNextStartedActivity();
        if (next == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()) || this.activity == null)
            return;
        // Both records are taken off: the started intent and its result request, which the answer
        // needs.
        shadowOf(app).getNextStartedActivity();
        this.permissionRequest = shadowOf(app).getNextStartedActivityForResult();
        ActivityController<? extends Activity> c = this.controllers.get(this.activity);
        // The activity pauses but stays started, and loses the focus, as it does under the
        // system's dialog.
        if ("RESUMED".equals(this.lifecycle.get(this.activity)))
            c.pause();
        c.windowFocusChanged(false);
        this.out.println("start: permission request " + this.permissionRequest.requestCode + " shown: "
                + String.join(", ", next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)).replace("android.permission.", "")
                + ", " + simpleName(this.activity) + " " + this.lifecycle.get(this.activity));
    }

    // Answer the shown permission request as a person does in the system's dialog: grant or refuse all it
    // asks. The answer goes to the activity as the system gives it (the request's result, which the activity
    // hands to onRequestPermissionsResult), and the activity then resumes with the window's focus, unless
    // the answer finished it.
    private void answerPermissionRequest(Activity a, boolean allow) {
        ShadowActivity.IntentForResult request = this.permissionRequest;
        if (request == null) {
            this.out.println("  no permission request shown");
            return;
        }
        // The request is cleared first, so a second answer finds none.
        this.permissionRequest = null;
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // There is one result per permission, all the same, because a person answers the whole
        // request at once.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // On allow the permissions are granted in the package manager too, so later permission
        // checks agree with the answer; a denial leaves the grants as they were.
        if (allow)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // The activity resumes only if the answer left it open.
        if (!a.isFinishing())
            this.controllers.get(a).resume().windowFocusChanged(true);
        this.out.println("  permission request " + request.requestCode + " " + (allow ? "allowed" : "denied") + ", " + simpleName(a) + " " + this.lifecycle.get(a));
    }

    /**
     * Let time pass as {@link #settle} does until the condition holds, the app's own threads having
     * done their work, or the given milliseconds have passed.
     * @param condition Condition to wait for.
     * @param maxMs Most milliseconds to pass.
     */
    public void settleUntil(BooleanSupplier condition, long maxMs) {
        // The condition is checked every 100 ms of clock, so up to 99 ms may pass after it holds;
        // with maxMs 250 at most 300 ms pass.
        for (long passed = 0; passed < maxMs && !condition.getAsBoolean(); passed += 100)
            this.settle(100);
    }

    /**
     * Print what the app did: activities, capture mode and the preferred ones, camera, camcorder, the frames the last recording
     * got, the audio restriction of the camera's device, the camera's last preview request (with its template
     * and streams) and picture request, the frames of the last still capture, Pro mode's histogram, files saved,
     * the app's saved-media events, what its thumbnail shows and the view tree of the activity acted on.
     * @param allViews True to print hidden views too.
     */
    public void report(boolean allViews) {
        PrintStream o = this.out;
        // A synchronized map must be locked by hand while it is iterated.
        synchronized (this.lifecycle) {
            for (Map.Entry<Activity, String> e : this.lifecycle.entrySet())
                o.println("activity: " + simpleName(e.getKey()) + " " + e.getValue() + appState(e.getKey()));
        }
        Activity a = this.getActivity();
        o.println("capture mode: " + this.describeCaptureMode(a));
        List<String> preferred = preferredCaptureModeIds(a);
        o.println("preferred capture modes: " + (preferred == null ? "no CaptureModeManager" : String.join(", ", preferred)));
        o.println("camera: " + this.describeCamera(a));
        o.println("camcorder: " + this.describeCamcorder(a));
        o.println("recorder frames: " + describeRecorderFrames());
        o.println("audio restriction: " + describeAudioRestriction(a));
        o.println("cameras: " + this.describeCameras(a));
        o.println("preview filters: " + this.describePreviewFilters(a));
        o.println("preview request: " + describePreviewRequest(a));
        o.println("picture request: " + describeRequest(HostCaptureSession.lastPictureRequest()));
        o.println("still capture frames: " + describeStillFrames());
        o.println("histogram: " + describeHistogram(a));
        VendorPhone.report(a, o);
        List<String> saved = this.getFilesSaved();
        o.println("files saved: " + (saved.isEmpty() ? "none" : ""));
        for (String f : saved)
            o.println("  " + f);
        List<String> media = this.getMediaSaved();
        o.println("media saved event: " + (media.isEmpty() ? "none" : String.join(", ", media)));
        for (String m : media) {
            if (m.endsWith(".jpg"))
                o.println("  exif of " + new File(m).getName() + ": " + describeExif(m));
        }
        o.println("thumbnail: " + describeThumbnail(a));
        List<Throwable> fails = this.getFailures();
        o.println("failures: " + fails.size());
        // The views printed are those of the activity acted on last, which may not be the camera
        // activity reported above.
        a = this.activity;
        if (a != null && a.getWindow() != null) {
            o.println("views:");
            dump(o, a.getWindow().getDecorView(), "  ", allViews);
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                o.println("dialog " + d.getClass().getSimpleName() + ":");
                dump(o, d.getWindow().getDecorView(), "  ", allViews);
            }
        }
    }

    /**
     * Lifecycle state of an activity as the host drove it.
     * @param a Activity.
     * @return State name such as RESUMED, or null if the host never started it.
     */
    public String lifecycleState(Activity a) {
        return this.lifecycle.get(a);
    }

    /**
     * Give the main thread a new dispatcher, as a new process has. Robolectric keeps the main thread from one
     * test to the next but drops its looper's messages, so the last test's dispatcher would keep the
     * operations whose dispatching was dropped, and each later post would run one of those instead.
     */
    static void dropMainThreadDispatcher() {
        try {
            // remove() clears only the calling thread's value, so this must run on the main
            // thread.
            Field field = Dispatcher.class.getDeclaredField("currentDispatcher");
            field.setAccessible(true);
            ((ThreadLocal<?>) field.get(null)).remove();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * ID of the capture mode the app's capture mode manager holds, e.g. "Photo".
     * @param a Camera activity.
     * @return ID, or null if there is none.
     */
    public static String captureModeId(Activity a) {
        Object mode = captureMode(a);
        // A failed getId call comes back as "?" and is printed as such.
        return mode == null ? null : String.valueOf(call(mode, "getId"));
    }

    /**
     * The camera the activity holds (OnePlusCamera.PROP_CAMERA).
     * @param a Camera activity.
     * @return Camera, or null.
     */
    public static Object camera(Activity a) {
        if (!(a instanceof PropertySource))
            return null;
        return ((PropertySource) a).get(key(PACKAGE + ".OnePlusCamera", "PROP_CAMERA"));
    }

    /**
     * The camcorder bound to the activity (OnePlusCamera.PROP_CAMCORDER), as a video mode binds it.
     * @param a Camera activity.
     * @return Camcorder, or null.
     */
    public static Object camcorder(Activity a) {
        if (!(a instanceof PropertySource))
            return null;
        return ((PropertySource) a).get(key(PACKAGE + ".OnePlusCamera", "PROP_CAMCORDER"));
    }

    /**
     * Read a property of an app object by its key's declaring class and name.
     * @param source Object with properties.
     * @param owner Class declaring the key.
     * @param name Key field name, e.g. PROP_STATE.
     * @return Value.
     */
    public static Object property(Object source, String owner, String name) {
        return ((PropertySource) source).get(key(owner, name));
    }

    /**
     * Find a shown view by resource ID name (app's first, then Android's).
     * @param a Activity.
     * @param idName ID name.
     * @return View, or null.
     */
    public static View findShownView(Activity a, String idName) {
        return findShownView(a.getWindow().getDecorView(), idName);
    }

    /**
     * Find a shown view by resource ID name (app's first, then Android's) under a view.
     * @param root View to search, e.g. a window's decor view.
     * @param idName ID name.
     * @return View, or null.
     */
    public static View findShownView(View root, String idName) {
        List<View> found = new ArrayList<>();
        // The app's IDs are tried before Android's, so an app view comes before a platform view of
        // the same name.
        for (String pkg : new String[] { PACKAGE, "android" }) {
            int id = root.getResources().getIdentifier(idName, "id", pkg);
            // An ID of 0 means the name is not an ID in that package.
            if (id != 0)
                collect(root, id, found);
        }
        for (View v : found) {
            if (v.isShown())
                return v;
        }
        // A hidden match is returned when none is shown, so callers check isShown themselves.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Find a shown text view with the given text under a view.
     * @param v View to search.
     * @param text Text.
     * @return View, or null.
     */
    public static View findShownText(View v, String text) {
        return findView(v, w -> w instanceof TextView && w.isShown() && text.equals(((TextView) w).getText().toString()));
    }

    /**
     * What the camera screen's thumbnail shows, read from the app's ThumbnailIcon: the content URI of
     * its media (ThumbnailIcon.PROP_MEDIA_INFO), that media's file as the media store has it, and the
     * size of its image (ThumbnailIcon.PROP_THUMBNAIL_IMAGE) if the icon view shows that image.
     * @param a Camera activity.
     * @return Description such as {@code content://media/external/images/media/1 DCIM/Camera/IMG_1.jpg, image 96x96 shown},
     *         or "none" when it shows no media.
     */
    public static String describeThumbnail(Activity a) {
        String owner = PACKAGE + ".ui.ThumbnailIcon";
        Object icon = a == null ? null : firstComponent(a, owner);
        Object media = icon == null ? null : property(icon, owner, "PROP_MEDIA_INFO");
        // A missing icon and an icon with no media give different results.
        if (media == null)
            return icon == null ? "no ThumbnailIcon" : "none";
        Uri uri;
        try {
            uri = (Uri) Class.forName(PACKAGE + ".media.MediaInfo").getMethod("getContentUri").invoke(media);
        } catch (ReflectiveOperationException e) {
            return "? (" + e + ")";
        }
        StringBuilder b = new StringBuilder(String.valueOf(uri));
        // The file comes from the media store's DATA column and is printed relative to external
        // storage.
        try (Cursor c = a.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            if (c != null && c.moveToFirst())
                b.append(' ').append(Environment.getExternalStorageDirectory().toPath().relativize(new File(c.getString(0)).toPath()));
        }
        Bitmap image = (Bitmap) property(icon, owner, "PROP_THUMBNAIL_IMAGE");
        View view = findShownView(a, "thumbnail_icon");
        Drawable shown = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        // "shown" means the icon view holds this very bitmap, compared by identity.
        b.append(image == null ? ", no image" : ", image " + image.getWidth() + "x" + image.getHeight()
                + (shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == image ? " shown" : " not shown"));
        return b.toString();
    }

    // Give the device a back and a front camera with the characteristics the app reads.
    private void addCameras(Application app) {
        ShadowCameraManager cameras = shadowOf(app.getSystemService(CameraManager.class));
        // Sensor orientation is 90 on the back camera and 270 on the front; the legacy camera list
        // gets the same values.
        cameras.addCamera(BACK_CAMERA_ID, characteristics(CameraMetadata.LENS_FACING_BACK, 90, true));
        cameras.addCamera(FRONT_CAMERA_ID, characteristics(CameraMetadata.LENS_FACING_FRONT, 270, false));
        // The legacy camera IDs are the camera2 IDs parsed as numbers, so CamcorderProfile.get(id,
        // quality) finds the same camera.
        addCamcorderProfiles(Integer.parseInt(BACK_CAMERA_ID), android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamcorderProfiles(Integer.parseInt(FRONT_CAMERA_ID), android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        this.out.println("start: cameras " + BACK_CAMERA_ID + " (back) and " + FRONT_CAMERA_ID + " (front)");
    }

    // The device's recording profiles of one camera (480p, 720p, 1080p, 2160p on the back camera, and
    // the lowest and highest of them, for normal and time-lapse recording), which the media framework
    // reads from the device's media profiles; Robolectric has none. The legacy camera list names the
    // camera the profiles of CamcorderProfile.get(quality) belong to.
    private static void addCamcorderProfiles(int cameraId, int facing) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(cameraId, info);
        boolean back = facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        int[][] profiles = {
            // quality, width, height, video bit rate
            { CamcorderProfile.QUALITY_LOW, 640, 480, 5_000_000 },
            { CamcorderProfile.QUALITY_480P, 640, 480, 5_000_000 },
            { CamcorderProfile.QUALITY_720P, 1280, 720, 12_000_000 },
            { CamcorderProfile.QUALITY_1080P, 1920, 1080, 17_000_000 },
            back ? new int[] { CamcorderProfile.QUALITY_2160P, 3840, 2160, 48_000_000 } : null,
            back ? new int[] { CamcorderProfile.QUALITY_HIGH, 3840, 2160, 48_000_000 } : new int[] { CamcorderProfile.QUALITY_HIGH, 1920, 1080, 17_000_000 },
        };
        // Time-lapse qualities sit at a fixed offset from the normal ones, so each profile is
        // added twice, e.g. QUALITY_1080P 6 and 1006.
        int timeLapse = CamcorderProfile.QUALITY_TIME_LAPSE_LOW - CamcorderProfile.QUALITY_LOW;
        for (int[] p : profiles) {
            if (p == null)
                continue;
            for (int quality : new int[] { p[0], p[0] + timeLapse }) {
                // Each profile is 30 s long at 30 fps, MPEG-4 with H.264 video at the table's bit
                // rate and size, and AAC audio at 96 kbit/s, 48 kHz, two channels.
                ShadowCamcorderProfile.addProfile(cameraId, quality, ShadowCamcorderProfile.createProfile(
                        30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, p[3], 30, p[1], p[2],
                        MediaRecorder.AudioEncoder.AAC, 96_000, 48_000, 2));
            }
        }
    }

    // Characteristics of one camera.
    static CameraCharacteristics characteristics(int facing, int orientation, boolean back) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        Size[] sizes = back
                ? new Size[] { new Size(4000, 3000), new Size(4000, 2250), new Size(3000, 3000), new Size(1920, 1440), new Size(1920, 1080), new Size(1280, 720), new Size(640, 480) }
                : new Size[] { new Size(3264, 2448), new Size(3264, 1836), new Size(2448, 2448), new Size(1920, 1080), new Size(1280, 720), new Size(640, 480) };
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Each size is offered as JPEG, as YUV, and once more with no format given.
        for (Size size : sizes) {
            map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size);
            map.addOutputSize(HAL_PIXEL_FORMAT_YCBCR_420_888, size);
            map.addOutputSize(size);
        }
        // The largest size, listed first, is the active array: 4000 x 3000 on the back, 3264 x
        // 2448 on the front. Zoom crop regions lie within it.
        Size active = sizes[0];
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE });
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, back
                ? CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL : CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, active.getWidth(), active.getHeight()));
        s.set(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE, new Rect(0, 0, active.getWidth(), active.getHeight()));
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, back ? new SizeF(6.4f, 4.8f) : new SizeF(3.7f, 2.8f));
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { back ? 4.73f : 3.0f });
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, back ? 10f : 0f);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, new int[] { CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF });
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, back);
        // Digital zoom goes up to 8x, where the back camera's crop region is 500 x 375.
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, back
                ? new int[] { CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH }
                : new int[] { CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON });
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, back
                ? new int[] { CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_MACRO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE }
                : new int[] { CameraMetadata.CONTROL_AF_MODE_OFF });
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] { CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO });
        // Compensation runs from -12 to 12 steps of 1/6 EV, which is -2 to +2 EV.
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] { CameraMetadata.CONTROL_SCENE_MODE_DISABLED, CameraMetadata.CONTROL_SCENE_MODE_HDR });
        s.set(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE, new Range<>(100, 100));
        s.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[] { CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF, CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE });
        // ISO runs from 100 to 3200, and exposure from 100 µs to 1 s, given in nanoseconds.
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 1_000_000_000L));
        s.set(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES, new int[] { CameraMetadata.DISTORTION_CORRECTION_MODE_OFF });
        return c;
    }

    // Give the device a location fix, as a phone's location providers do (-Dstart.location=LATITUDE,LONGITUDE).
    private void giveLocationFix(Application app) {
        String fix = System.getProperty("start.location", "");
        if (fix.isEmpty())
            return;
        // The value must be LATITUDE,LONGITUDE; a malformed one throws out of launch.
        String[] latLon = fix.split(",");
        LocationManager manager = app.getSystemService(LocationManager.class);
        // Both providers get the same fix, so the app finds it whichever provider it asks.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location location = new Location(provider);
            location.setLatitude(Double.parseDouble(latLon[0]));
            location.setLongitude(Double.parseDouble(latLon[1]));
            location.setAccuracy(10f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(location);
        }
        this.out.println("start: location fix " + fix);
    }

    /**
     * Location and orientation in a JPEG's EXIF, read with the app's ExifInterface.
     * @param path JPEG file.
     * @return Description such as {@code GPS 47.6,-122.3, orientation 6}.
     */
    public static String describeExif(String path) {
        try {
            // The app's ExifInterface is loaded by name and used through the platform class it
            // extends.
            android.media.ExifInterface exif = (android.media.ExifInterface) Class.forName("com.ixlalor.media.ExifInterface")
                    .getConstructor(String.class).newInstance(path);
            float[] latLon = new float[2];
            // getLatLong fills the array only when the GPS tags are present.
            return (exif.getLatLong(latLon) ? "GPS " + latLon[0] + "," + latLon[1] : "no GPS") + ", orientation "
                    + exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, 0);
        } catch (ReflectiveOperationException e) {
            return "? (" + e + ")";
        }
    }

    // Install the permissions the app's manifest asks for as a phone does: its package manager knows the
    // platform's ones with their protection levels, and grants the normal ones; the dangerous ones are
    // granted too, as the user would allow them on first start, unless the app is to ask for them
    // (-Dstart.permissions=ask, as after a fresh install).
    private void grantRequestedPermissions(Application app, boolean ask) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                List<String> granted = new ArrayList<>();
                for (String name : info.requestedPermissions) {
                    boolean dangerous = DANGEROUS_PERMISSIONS.contains(name);
                    if (dangerous || NORMAL_PERMISSIONS.contains(name)) {
                        PermissionInfo permission = new PermissionInfo();
                        permission.name = name;
                        // The permission is declared as the platform's, under package "android",
                        // as a phone's package manager has it.
                        permission.packageName = "android";
                        permission.protectionLevel = dangerous ? PermissionInfo.PROTECTION_DANGEROUS : PermissionInfo.PROTECTION_NORMAL;
                        shadowOf(app.getPackageManager()).addPermissionInfo(permission);
                    }
                    // Normal permissions are always granted, and dangerous ones unless the app is
                    // to ask; a permission in neither set is granted too, without a protection
                    // level.
                    if (!ask || !dangerous)
                        granted.add(name);
                }
                shadowOf(app).grantPermissions(granted.toArray(new String[0]));
                this.out.println("start: permissions granted " + String.join(", ", granted).replace("android.permission.", "")
                        + (ask ? "; the app asks for the dangerous ones" : ""));
            }
        } catch (PackageManager.NameNotFoundException e) {
            this.fail("granting permissions", e);
        }
    }

    // Record the media the app's file manager reports saved (FileManager.EVENT_MEDIA_SAVED).
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void listenToMediaSaved() {
        try {
            // The file manager is a component of the global context, not of the activity; the
            // first one found is the one listened to.
            Object[] found = ((ComponentOwner) GlobalContext.current()).findComponents(Class.forName(PACKAGE + ".io.FileManager"));
            if (found.length == 0) {
                this.out.println("start: no file manager");
                return;
            }
            EventKey<EventArgs> key = (EventKey<EventArgs>) companionValue(PACKAGE + ".io.FileManager", "EVENT_MEDIA_SAVED");
            ((EventSource) found[0]).addHandler(key, (EventHandler) (source, k, e) -> {
                // The clock is added before the path, so any index present in mediaSaved already
                // has its clock in mediaSavedAt.
                this.mediaSavedAt.add(SystemClock.uptimeMillis());
                // If getTask or getFilePath fails, the path is recorded as "?".
                this.mediaSaved.add(String.valueOf(call(call(e, "getTask"), "getFilePath")));
            });
        } catch (Throwable e) {
            this.fail("listening to saved media", e);
        }
    }

    // Create the surface of each shown surface view as a window does once it is laid out.
    private void createSurfaces(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        // add() ensures each surface is created only once; the view must be attached and have a
        // size, as a window creates surfaces only once laid out.
        if (v instanceof SurfaceView && v.isAttachedToWindow() && v.getWidth() > 0 && v.getHeight() > 0 && this.createdSurfaces.add((SurfaceView) v)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
            // The loop works on a copy of the callbacks, because a callback may add or remove
            // others.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
                callback.surfaceCreated(holder);
            // The surface takes the view's size, in an opaque format.
            holder.emitSurfaceChanged(PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                this.createSurfaces(g.getChildAt(i));
        }
    }

    // Draw the windows on the screen as a phone's display does each frame: the activity's and each shown
    // dialog's, where a view changed since it was last drawn, into a bitmap of the window's size (what
    // the app animates by drawing, View.computeScroll and invalidate loops, runs as it is drawn).
    private void drawWindows() {
        List<Window> windows = new ArrayList<>();
        if (this.activity != null && this.activity.getWindow() != null)
            windows.add(this.activity.getWindow());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null)
                windows.add(d.getWindow());
        }
        for (Window w : windows) {
            View decor = w.peekDecorView();
            // Only windows with changed views are drawn; a window not yet laid out is skipped.
            if (decor == null || !decor.isAttachedToWindow() || !decor.isDirty() || decor.getWidth() == 0 || decor.getHeight() == 0)
                continue;
            // One bitmap is reused while the window size stays the same; a new one is made only
            // for another size.
            if (this.frame == null || this.frame.getWidth() != decor.getWidth() || this.frame.getHeight() != decor.getHeight())
                this.frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // Robolectric's bitmap keeps a description of all drawn into it
            ((ShadowBitmap) Shadow.extract(this.frame)).setDescription("");
            decor.draw(new Canvas(this.frame));
        }
    }

    // Touch the middle of a view, briefly or long (held for the given milliseconds, longpress:ID:MS, else
    // a little past the long-press timeout): one of the shown dialogs', the last shown first, as a person
    // taps what is on top, else the activity's.
    private void touch(Activity a, String[] parts, boolean longPress) {
        // Dialogs go before the activity, each added at index 0, so the last shown is searched
        // first.
        List<Window> windows = new ArrayList<>(Collections.singletonList(a.getWindow()));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing())
                windows.add(0, d.getWindow());
        }
        View v = null;
        Window window = null;
        // The search moves on to the next window only while no shown, laid-out view has been
        // found, so an ID found hidden in a dialog is also looked for under the activity.
        for (int i = 0; i < windows.size() && parts.length > 1 && (v == null || !v.isShown() || v.getWidth() == 0); i++) {
            window = windows.get(i);
            v = parts[1].startsWith("text=") ? findShownText(window.getDecorView(), parts[1].substring(5).replace('_', ' '))
                    : findShownView(window.getDecorView(), parts[1]);
        }
        if (v == null || !v.isShown() || v.getWidth() == 0) {
            this.out.println("  no shown view " + (parts.length > 1 ? parts[1] : "(no ID given)"));
            return;
        }
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        // The touch point is the middle of the view in window coordinates, the coordinates the
        // window's callback receives.
        float x = loc[0] + v.getWidth() / 2f;
        float y = loc[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        this.dispatch(window.getCallback(), down, MotionEvent.ACTION_DOWN, x, y);
        // A tap is held 60 ms; a long press is held the given MS, or else 300 ms past the
        // long-press timeout.
        this.settle(!longPress ? 60 : parts.length > 2 ? Long.parseLong(parts[2]) : ViewConfiguration.getLongPressTimeout() + 300);
        // The up event shares the down time, so the two events make one gesture.
        this.dispatch(window.getCallback(), down, MotionEvent.ACTION_UP, x, y);
    }

    // Swipe across a view (the viewfinder unless given) in the given direction: from its middle over 0.4 of
    // its width or 0.3 of its height, and at least half an inch, as a finger goes (on a small view, e.g. a
    // list row's drag handle, the finger goes on past it).
    private void swipe(Activity a, String[] parts) {
        View v = parts.length > 2 ? findShownView(a, parts[2]) : findShownView(a, "viewfinder_container");
        if (v == null)
            v = a.getWindow().getDecorView();
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        float x = loc[0] + v.getWidth() / 2f;
        float y = loc[1] + v.getHeight() / 2f;
        String dir = parts.length > 1 ? parts[1] : "left";
        // 80 dp is half an inch at 160 dp to the inch; at this display's 3x density that is 240
        // px.
        float least = 80 * v.getResources().getDisplayMetrics().density;
        // On a view 1080 px wide a left swipe goes 432 px; on a 100 px view it still goes 240 px.
        float across = Math.max(v.getWidth() * 0.4f, least);
        float along = Math.max(v.getHeight() * 0.3f, least);
        float dx = dir.equals("left") ? -across : dir.equals("right") ? across : 0;
        float dy = dir.equals("up") ? -along : dir.equals("down") ? along : 0;
        long down = SystemClock.uptimeMillis();
        this.dispatch(a, down, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves 10 ms apart, each adding a tenth of the distance, take the finger there in 100
        // ms.
        for (int i = 1; i <= 10; i++) {
            this.settle(STEP_MS);
            this.dispatch(a, down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        this.dispatch(a, down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    // Pinch with two fingers about the middle of a view (the viewfinder unless given): "out" spreads
    // them apart, "in" brings them together.
    private void pinch(Activity a, String[] parts) {
        View v = parts.length > 2 ? findShownView(a, parts[2]) : findShownView(a, "viewfinder_container");
        if (v == null)
            v = a.getWindow().getDecorView();
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        float x = loc[0] + v.getWidth() / 2f;
        float y = loc[1] + v.getHeight() / 2f;
        // Any direction other than "in" pinches out.
        boolean out = !(parts.length > 1 && parts[1].equals("in"));
        // Each finger is this far from the middle, so pinching out widens the span from 0.3 to 0.9
        // of the view's width, 324 to 972 px on a 1080 px view.
        float from = v.getWidth() * (out ? 0.15f : 0.45f);
        float to = v.getWidth() * (out ? 0.45f : 0.15f);
        long down = SystemClock.uptimeMillis();
        // The first finger goes down alone, then the second as pointer index 1; they lift in
        // reverse order.
        this.dispatch(a, down, MotionEvent.ACTION_DOWN, x, y, 1, from);
        this.dispatch(a, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 2, from);
        for (int i = 1; i <= 10; i++) {
            this.settle(STEP_MS);
            this.dispatch(a, down, MotionEvent.ACTION_MOVE, x, y, 2, from + (to - from) * i / 10);
        }
        this.dispatch(a, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 2, to);
        this.dispatch(a, down, MotionEvent.ACTION_UP, x, y, 1, to);
    }

    // Deliver one touch event to the activity or dialog as its window does.
    private void dispatch(Window.Callback window, long downTime, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        // The event is marked as touchscreen input, as real touches are.
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        window.dispatchTouchEvent(e);
        // The event is recycled after delivery, so a receiver must not keep it.
        e.recycle();
    }

    // Deliver one touch event of one or two fingers, the first left and the second right of (x, y)
    // by the given distance.
    private void dispatch(Activity a, long downTime, int action, float x, float y, int fingers, float distance) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x - distance : x + distance;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The event has precision 1 on both axes, no edge flags and a touchscreen source.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    // Type into the text field of the shown dialog, the last shown first, else into the focused field of the
    // activity's views, as a person does with the keyboard: the field's text selected and the typed text put in its place.
    private void type(Activity a, String text) {
        View field = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The loop keeps overwriting, so the last shown dialog that has a field wins.
            View f = d.isShowing() && d.getWindow() != null ? findView(d.getWindow().getDecorView(), v -> v instanceof EditText && v.isShown()) : null;
            if (f != null)
                field = f;
        }
        if (field == null)
            field = findView(a.getWindow().getDecorView(), v -> v instanceof EditText && v.isFocused() && v.isShown());
        if (field == null) {
            this.out.println("  no shown text field");
            return;
        }
        field.requestFocus();
        InputConnection input = field.onCreateInputConnection(new EditorInfo());
        // Selecting everything first makes the commit replace the field's text, as typing over a
        // selection does.
        input.setSelection(0, ((EditText) field).length());
        input.commitText(text, 1);
    }

    // Press and release a key, e.g. VOLUME_DOWN, CAMERA or BACK, from the phone's own keys or from
    // the named input device (e.g. a stabiliser joined to the phone).
    private void key(Activity a, String name, String device) {
        // Names are taken with or without the KEYCODE_ prefix: VOLUME_DOWN and KEYCODE_VOLUME_DOWN
        // both work.
        int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            this.out.println("  unknown key " + name);
            return;
        }
        int deviceId = this.inputDevice(device);
        long down = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(keyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_KEYBOARD)));
        // The key is held 60 ms; the up event keeps the down time.
        this.settle(60);
        a.dispatchKeyEvent(keyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_KEYBOARD)));
    }

    // A key event that hands out its input device (Robolectric's events hand out the device set on
    // their shadow, none by default).
    private static KeyEvent keyEvent(KeyEvent e) {
        ((ShadowInputEvent) Shadow.extract(e)).setDevice(InputDevice.getDevice(e.getDeviceId()));
        return e;
    }

    // ID of the input device keys come from, listed in the input manager as the system lists its
    // devices: the phone's own keys, or the named external device.
    private int inputDevice(String name) {
        // A missing or empty name means the phone's own keys, listed as internal.
        boolean external = name != null && !name.isEmpty();
        String deviceName = external ? name : PHONE_KEYS;
        Integer id = this.inputDevices.get(deviceName);
        if (id == null) {
            // IDs start at 1 in the order devices are first used, and each name is added only
            // once.
            id = this.inputDevices.size() + 1;
            InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
            shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(id).setName(deviceName).setExternal(external)
                    .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build());
            this.inputDevices.put(deviceName, id);
        }
        return id;
    }

    // Take a finishing activity through pause, stop and destroy, as the system does; the activity
    // under it, if the host followed one, is restarted, given the result and, unless that finished it
    // too, resumed in between and acted on next. Returns whether an activity was taken down.
    private boolean finishIfAsked() {
        Activity a = this.activity;
        // Only a finishing activity not yet destroyed is taken down; otherwise perform's loop
        // ends.
        if (a == null || !a.isFinishing() || "DESTROYED".equals(this.lifecycle.get(a)))
            return false;
        ActivityController<? extends Activity> c = this.controllers.get(a);
        // The activity under is the second last on the stack, if the stack holds two.
        Activity under = this.stack.size() > 1 ? this.stack.get(this.stack.size() - 2) : null;
        try {
            if ("RESUMED".equals(this.lifecycle.get(a)))
                c.pause();
            // The activity leaves the stack before the one under it is acted on, so a failure
            // below still leaves it off.
            this.stack.remove(a);
            if (under != null) {
                this.activity = under;
                // The activity under goes from stopped to started before it gets the result, since
                // results arrive before onResume.
                this.controllers.get(under).restart();
                Intent request = this.resultRequests.remove(a);
                // Only an activity started for a result gives one, with the code and data the
                // finishing activity set.
                if (request != null)
                    shadowOf(under).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                if (!under.isFinishing())
                    this.controllers.get(under).resume().windowFocusChanged(true);
            }
            // The activity is stopped unless it never started, and destroyed in every case.
            if ("PAUSED".equals(this.lifecycle.get(a)) || "STARTED".equals(this.lifecycle.get(a)))
                c.stop();
            c.destroy();
        } catch (Throwable e) {
            this.fail("finishing " + simpleName(a), e);
        }
        this.settle(100);
        this.out.println("  " + simpleName(a) + " " + this.lifecycle.get(a) + (under != null ? ", " + simpleName(under) + " " + this.lifecycle.get(under) : ""));
        return true;
    }

    // Record and print a failure of the app.
    private void fail(String where, Throwable e) {
        this.failures.add(e);
        this.out.println("FAILURE in " + where + ": " + e);
        for (StackTraceElement el : e.getStackTrace()) {
            this.out.println("    at " + el);
            // Each trace is cut at Robolectric's controller frames; the frames below are the
            // host's own calls.
            if (el.getClassName().startsWith("org.robolectric.android.controller"))
                break;
        }
        // The c != c.getCause() test stops at a cause that is its own cause, and at most 12 frames
        // of each cause are printed.
        for (Throwable c = e.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
            this.out.println("  caused by " + c);
            StackTraceElement[] st = c.getStackTrace();
            for (int i = 0; i < Math.min(12, st.length); i++)
                this.out.println("    at " + st[i]);
        }
    }

    /**
     * The capture mode the app's capture mode manager holds.
     * @param a Camera activity.
     * @return Capture mode, or null if there is none.
     */
    public static Object captureMode(Activity a) {
        Object manager = firstComponent(a, PACKAGE + ".capturemode.CaptureModeManager");
        return manager == null ? null : property(manager, PACKAGE + ".capturemode.CaptureModeManager", "PROP_CAPTURE_MODE");
    }

    // What a capture request asks of 3A, flash and zoom.
    private static String describeRequest(CaptureRequest r) {
        if (r == null)
            return "none";
        Rect crop = r.get(CaptureRequest.SCALER_CROP_REGION);
        // the vendor's keys set on the request, from Robolectric's map of its metadata's values
        StringBuilder vendor = new StringBuilder();
        Map<?, ?> values = ReflectionHelpers.getField(Shadow.extract(ReflectionHelpers.getField(r, "mLogicalCameraSettings")), "characteristics");
        synchronized (values) {
            for (Map.Entry<?, ?> e : values.entrySet()) {
                String name = String.valueOf(call(e.getKey(), "getName"));
                // Only vendor keys are listed, without their prefix.
                if (name.startsWith(VENDOR_REQUEST_KEYS))
                    vendor.append(vendor.length() == 0 ? ", vendor " : " ").append(name.substring(VENDOR_REQUEST_KEYS.length()))
                            .append('=').append(describeValue(e.getValue()));
            }
        }
        return "AE mode " + r.get(CaptureRequest.CONTROL_AE_MODE) + ", flash mode " + r.get(CaptureRequest.FLASH_MODE)
                + ", crop region " + (crop == null ? "none" : crop.toShortString()) + vendor;
    }

    // The camera's last preview request: its template (from its capture intent, as the device's templates
    // set it), the usages of the camera core's prepared streams it targets (an unknown target as "other"),
    // and what it asks of 3A, flash and zoom.
    static String describePreviewRequest(Activity a) {
        CaptureRequest r = HostCaptureSession.lastPreviewRequest();
        if (r == null)
            return "none";
        Integer intent = r.get(CaptureRequest.CONTROL_CAPTURE_INTENT);
        String[] templates = { "no template", "TEMPLATE_PREVIEW", "TEMPLATE_STILL_CAPTURE", "TEMPLATE_RECORD",
                "TEMPLATE_VIDEO_SNAPSHOT", "TEMPLATE_ZERO_SHUTTER_LAG", "TEMPLATE_MANUAL" };
        // The capture intent indexes the names: 1 is TEMPLATE_PREVIEW, 0 prints as "no template",
        // and values out of range print as numbers.
        String template = intent == null ? "no capture intent" : intent >= 0 && intent < templates.length ? templates[intent] : "capture intent " + intent;
        List<String> usages = new ArrayList<>();
        try {
            Object camera = a != null ? camera(a) : null;
            Object core = camera != null ? call(camera, "getCore") : null;
            List<?> streams = core != null ? ReflectionHelpers.getField(core, "internalOutputStreams") : Collections.emptyList();
            // Surfaces are matched as objects, so the set uses identity.
            Set<Surface> targets = Collections.newSetFromMap(new IdentityHashMap<>());
            targets.addAll(r.getTargets());
            for (Object stream : streams) {
                // Each matched stream removes its surface; the surfaces left over belong to no
                // known stream.
                if (targets.remove((Surface) call(stream, "getSurface")))
                    usages.add(String.valueOf(call(stream, "getUsage")));
            }
            for (int i = 0; i < targets.size(); i++)
                usages.add("other");
        } catch (Throwable e) {
            usages.add("unknown (" + e + ")");
        }
        return template + ", streams " + usages + ", " + describeRequest(r);
    }

    // Frames the last recording got, from the host's recorder, or "none" when none was started.
    private static String describeRecorderFrames() {
        int frames = HostMediaRecorder.lastRecordingFrames();
        // A negative count means no recording was started.
        return frames < 0 ? "none" : String.valueOf(frames);
    }

    // Audio restriction of the open camera's device, read from the host's camera device: "none",
    // "vibration" or "vibration and sound" (what a recording sets), or "no camera device".
    static String describeAudioRestriction(Activity a) {
        try {
            Object camera = a != null ? camera(a) : null;
            Object core = camera != null ? call(camera, "getCore") : null;
            CameraDevice device = core != null ? ReflectionHelpers.getField(core, "device") : null;
            if (device == null)
                return "no camera device";
            int mode = device.getCameraAudioRestriction();
            return mode == CameraDevice.AUDIO_RESTRICTION_NONE ? "none" : mode == CameraDevice.AUDIO_RESTRICTION_VIBRATION ? "vibration"
                    : mode == CameraDevice.AUDIO_RESTRICTION_VIBRATION_SOUND ? "vibration and sound" : "mode " + mode;
        } catch (Throwable e) {
            return "unknown (" + e + ")";
        }
    }

    // Pro mode's histogram, read from the app's HistogramView: the frame size of its generator and the sum
    // of its luma bins, or "none" when there is no such view or it has no histogram yet.
    static String describeHistogram(Activity a) {
        try {
            // The view is matched by class name, because the app's class is not compiled against
            // here.
            View view = a != null && a.getWindow() != null ? findView(a.getWindow().getDecorView(), v -> v.getClass().getName().equals(PACKAGE + ".widget.HistogramView")) : null;
            Object generator = view != null ? ReflectionHelpers.getField(view, "histogramGenerator") : null;
            Object histogram = generator != null ? call(generator, "getHistogram") : null;
            if (histogram == null)
                return "none";
            long sum = 0;
            for (Object bin : (List<?>) Class.forName(PACKAGE + ".next.media.LumaHistogramGenerator$LumaHistogram").getMethod("getLuma").invoke(histogram))
                sum += ((Number) bin).longValue();
            return "frame " + call(generator, "getImageWidth") + "x" + call(generator, "getImageHeight") + ", luma sum " + sum;
        } catch (Throwable e) {
            return "unknown (" + e + ")";
        }
    }

    // The first view under a view (itself, then its children's trees in order) that matches.
    private static View findView(View v, Predicate<View> match) {
        if (match.test(v))
            return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findView(g.getChildAt(i), match);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    // The frames of the last still capture: its requests that wrote pictures, and each one's exposure
    // compensation.
    private static String describeStillFrames() {
        List<Integer> compensation = new ArrayList<>();
        for (CaptureRequest r : HostCaptureSession.lastStillRequests())
            compensation.add(r.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        return compensation.isEmpty() ? "none" : compensation.size() + ", exposure compensation " + compensation;
    }

    // A request value, an array by its elements.
    private static String describeValue(Object value) {
        if (value == null || !value.getClass().isArray())
            return String.valueOf(value);
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++)
            b.append(i > 0 ? "," : "").append(java.lang.reflect.Array.get(value, i));
        return b.append(']').toString();
    }

    // Capture mode line.
    private String describeCaptureMode(Activity a) {
        try {
            // The manager is checked apart from the mode, so "no manager" and "no mode chosen"
            // read differently.
            if (firstComponent(a, PACKAGE + ".capturemode.CaptureModeManager") == null)
                return "no CaptureModeManager";
            Object mode = captureMode(a);
            if (mode == null)
                return "none chosen";
            return call(mode, "getId") + " (" + mode.getClass().getSimpleName() + ", "
                    + property(mode, PACKAGE + ".capturemode.CaptureMode", "PROP_STATE") + ")";
        } catch (Throwable e) {
            return "unknown (" + e + ")";
        }
    }

    /**
     * IDs of the camera's preferred capture modes in their order (CaptureModeManager.PROP_PREFERRED_CAPTURE_MODES).
     * @param a Camera activity.
     * @return IDs, or null if the activity has no capture mode manager.
     */
    public static List<String> preferredCaptureModeIds(Activity a) {
        Object manager = firstComponent(a, PACKAGE + ".capturemode.CaptureModeManager");
        if (manager == null)
            return null;
        List<String> ids = new ArrayList<>();
        for (Object mode : (List<?>) property(manager, PACKAGE + ".capturemode.CaptureModeManager", "PROP_PREFERRED_CAPTURE_MODES"))
            ids.add(String.valueOf(call(mode, "getId")));
        return ids;
    }

    // Camera line.
    private String describeCamera(Activity a) {
        try {
            if (!(a instanceof PropertySource))
                return "no camera activity";
            Object camera = camera(a);
            String previewState = String.valueOf(property(a, PACKAGE + ".OnePlusCamera", "PROP_CAMERA_PREVIEW_STATE"));
            if (camera == null)
                return "none (activity preview state " + previewState + ")";
            String cam = PACKAGE + ".next.hardware.Camera";
            return call(camera, "getId") + " " + call(camera, "getLensFacing") + ", state " + property(camera, cam, "PROP_STATE")
                    + ", preview " + property(camera, cam, "PROP_PREVIEW_STATE") + " (activity preview state " + previewState + ")";
        } catch (Throwable e) {
            return "unknown (" + e + ")";
        }
    }

    // Camcorder line: the bound camcorder, its state, and the video capture controller's state.
    private String describeCamcorder(Activity a) {
        try {
            Object camcorder = camcorder(a);
            if (camcorder == null)
                return "none bound";
            String video = "";
            Object controller = firstComponent(a, PACKAGE + ".VideoCaptureController");
            if (controller != null)
                video = " (video capture state " + property(controller, PACKAGE + ".VideoCaptureController", "PROP_CAPTURE_STATE") + ")";
            return simpleName(camcorder) + ", state " + property(camcorder, PACKAGE + ".next.hardware.Camcorder", "PROP_CAMCORDER_STATE") + video;
        } catch (Throwable e) {
            return "unknown (" + e + ")";
        }
    }

    // Preview filters line: the filters each camera's core ran on its GL preview thread, with the preview
    // frames each filtered.
    private String describePreviewFilters(Activity a) {
        try {
            Object manager = firstComponent(a, PACKAGE + ".next.hardware.CameraManager");
            Object list = manager != null ? property(manager, PACKAGE + ".next.hardware.CameraManager", "PROP_CAMERAS") : null;
            StringBuilder b = new StringBuilder();
            for (Object camera : list instanceof List ? (List<?>) list : new ArrayList<>()) {
                Object core = call(camera, "getCore");
                Map<?, ?> frames = ReflectionHelpers.getField(core, "glPreviewFilterFrameCounts");
                for (Map.Entry<?, ?> e : frames.entrySet())
                    b.append(b.length() > 0 ? ", " : "").append(simpleName(e.getKey())).append(' ').append(e.getValue()).append(" frames");
            }
            return b.length() > 0 ? b.toString() : "none";
        } catch (Throwable e) {
            return "unknown (" + e + ")";
        }
    }

    // Cameras line, from the camera manager component.
    private String describeCameras(Activity a) {
        try {
            Object manager = firstComponent(a, PACKAGE + ".next.hardware.CameraManager");
            if (manager == null)
                return "no CameraManager";
            Object list = property(manager, PACKAGE + ".next.hardware.CameraManager", "PROP_CAMERAS");
            if (!(list instanceof List) || ((List<?>) list).isEmpty())
                return "none listed";
            StringBuilder b = new StringBuilder();
            for (Object camera : (List<?>) list)
                b.append(b.length() > 0 ? ", " : "").append(call(camera, "getId")).append(' ').append(call(camera, "getLensFacing"));
            return b.toString();
        } catch (Throwable e) {
            return "unknown (" + e + ")";
        }
    }

    // The activity's first created component of the named type, without creating one.
    private static Object firstComponent(Activity a, String typeName) {
        if (!(a instanceof ComponentOwner))
            return null;
        Class<?> type;
        try {
            type = Class.forName(typeName);
        } catch (ClassNotFoundException e) {
            // A class missing from the classpath means there is no such component.
            return null;
        }
        Object[] found = ((ComponentOwner) a).findComponents(type);
        return found.length == 0 ? null : found[0];
    }

    // The app's state of a BaseActivity, if it is one.
    private static String appState(Activity a) {
        if (!(a instanceof BaseActivity))
            return "";
        try {
            return " (app state " + ((BaseActivity) a).get(BaseActivity.PROP_STATE) + ")";
        } catch (Throwable e) {
            return "";
        }
    }

    // Files under the app's storage places, relative to the external storage directory where so.
    private List<String> listFiles(Application app) {
        List<String> files = new ArrayList<>();
        File ext = Environment.getExternalStorageDirectory();
        walk(ext, ext, files);
        File data = app.getFilesDir();
        // Data-directory files are relative to its parent, so they read as files/..., apart from
        // external storage paths.
        walk(data, data.getParentFile(), files);
        return files;
    }

    // Collect file paths under a directory.
    private static void walk(File f, File base, List<String> out) {
        if (f == null || !f.exists())
            return;
        File[] children = f.listFiles();
        // listFiles returns null for a plain file, which is then listed with its size; an empty
        // directory adds nothing.
        if (children == null) {
            out.add(base.toPath().relativize(f.toPath()) + " (" + f.length() + " bytes)");
            return;
        }
        for (File c : children)
            walk(c, base, out);
    }

    // Print a view and its children: class, ID name, text; hidden views only when asked.
    private static void dump(PrintStream o, View v, String indent, boolean all) {
        boolean shown = v.getVisibility() == View.VISIBLE;
        if (!shown && !all)
            return;
        StringBuilder b = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID)
            b.append(" id=").append(idName(v));
        if (shown)
            b.append(' ').append(v.getWidth()).append('x').append(v.getHeight());
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            b.append(" text=\"").append(((TextView) v).getText()).append('"');
        if (v.getContentDescription() != null)
            b.append(" desc=\"").append(v.getContentDescription()).append('"');
        if (!shown)
            b.append(v.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        o.println(b);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                dump(o, g.getChildAt(i), indent + "  ", all);
        }
    }

    // Resource entry name of a view's ID.
    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            // An ID with no resource entry, such as a generated one, prints in hex.
            return "0x" + Integer.toHexString(v.getId());
        }
    }

    // Collect views with the given ID.
    private static void collect(View v, int id, List<View> found) {
        if (v.getId() == id)
            found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                collect(g.getChildAt(i), id, found);
        }
    }

    // Load an activity class of the app by name.
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(name);
    }

    // A PropertyKey declared on a class: a static field, or a Kotlin companion object's property.
    @SuppressWarnings("unchecked")
    private static <T> PropertyKey<T> key(String owner, String name) {
        try {
            return (PropertyKey<T>) companionValue(owner, name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No property key " + owner + "." + name, e);
        }
    }

    // A static field, or a Kotlin companion object's property, of a class.
    private static Object companionValue(String owner, String name) throws ReflectiveOperationException {
        Class<?> c = Class.forName(owner);
        try {
            return c.getField(name).get(null);
        } catch (NoSuchFieldException e) {
            Object companion = c.getField("Companion").get(null);
            // Kotlin reads a companion's property through getNAME on the Companion object, so
            // PROP_STATE is read with getPROP_STATE.
            return companion.getClass().getMethod("get" + name).invoke(companion);
        }
    }

    // Call a public no-argument method by name.
    private static Object call(Object target, String method) {
        try {
            Method m = target.getClass().getMethod(method);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            // A missing or failing method gives "?", so the descriptions still print instead of
            // failing.
            return "?";
        }
    }

    // Simple class name of an object.
    private static String simpleName(Object o) {
        return o.getClass().getSimpleName();
    }

    /**
     * Records each activity's lifecycle state as the host drives it.
     */
    private final class LifecycleRecorder implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity a, Bundle b) { lifecycle.put(a, "CREATED"); }
        @Override public void onActivityStarted(Activity a) { lifecycle.put(a, "STARTED"); }
        @Override public void onActivityResumed(Activity a) { lifecycle.put(a, "RESUMED"); }
        @Override public void onActivityPaused(Activity a) { lifecycle.put(a, "PAUSED"); }
        @Override public void onActivityStopped(Activity a) { lifecycle.put(a, "STOPPED"); }
        /**
         * The state is overwritten on each callback, so only the latest is kept; saving instance
         * state leaves it unchanged.
         */
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { lifecycle.put(a, "DESTROYED"); }
    }

    /**
     * Send the app's log to standard output as it is written, when asked.
     * @param level Lowest level to show: v, d, i, w or e; anything else shows none.
     */
    public static void showLog(String level) {
        // Only the first letter sets the level, V being the lowest; an empty value keeps the
        // default log stream.
        if ("vdiwe".contains(level) && !level.isEmpty())
            ShadowLog.stream = new LevelFilter(System.out, "VDIWE".indexOf(Character.toUpperCase(level.charAt(0))));
    }

    /**
     * Stream passing on only log lines at or above a level (ShadowLog writes "L/tag: message").
     */
    private static final class LevelFilter extends PrintStream {
        private final int lowest;
        private boolean pass = true;

        LevelFilter(PrintStream out, int lowest) {
            // Autoflush is on, so lines come out as the app writes them.
            super(out, true);
            this.lowest = lowest;
        }

        @Override
        public void println(String line) {
            // A line beginning "L/" starts a log entry and decides whether it passes; other lines,
            // such as continuations and stack traces, follow the last entry's decision.
            if (line != null && line.length() > 1 && line.charAt(1) == '/')
                this.pass = "VDIWE".indexOf(line.charAt(0)) >= this.lowest;
            if (this.pass)
                super.println(line);
        }

        @Override
        public void println(Object o) {
            // Objects ShadowLog prints, such as a throwable, follow the last entry's decision.
            if (this.pass)
                super.println(o);
        }
    }
}
