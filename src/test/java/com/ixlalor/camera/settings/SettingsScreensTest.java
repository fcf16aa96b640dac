package com.ixlalor.camera.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import com.ixlalor.camera.CameraSettings;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;
import androidx.lifecycle.Lifecycle;
import com.ixlalor.camera.CameraSettings;
import com.ixlalor.camera.R;
import com.ixlalor.camera.resolution.Resolution;
import com.ixlalor.util.Feature;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screens as the camera screen opens them: each resumes and shows the preferences of its
 * fragment, a tap on a preference stores its value where the app reads it or opens the screen it
 * leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** Capture modes the capture mode manager hands to the settings screen (builtInCaptureModeIdList). */
    private static final String[] BUILT_IN_MODES = { "Photo", "Video", "Night", "Manual", "Panorama" };

    /**
     * Settings as CameraActivity.startSettingsActivity() and the capture mode manager build its intent:
     * the photo and general switches show, the debug category does not, a switch stores its new value,
     * and Watermark, About and Custom modes open their screens.
     */
    @Test
    public void settingsShowsPreferencesStoresSwitchAndOpensScreens() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        intent.putExtra("isDebugMode", false);
        intent.putExtra("isFactoryMode", false);
        intent.putExtra("builtInCaptureModeIdList", BUILT_IN_MODES);
        Activity settings = start(SettingsActivity.class, intent).get();
        PreferenceScreen screen = screen(settings);
        assertNotNull(screen.findPreference("ShutterSound"));
        assertNotNull(screen.findPreference("SaveLocation"));
        assertNull("debug category shown outside debug mode", screen.findPreference("Debug"));

        // a switch stores its new value where the camera reads its settings
        TwoStatePreference hdr = screen.findPreference("IsHdrEnabled");
        boolean wasChecked = hdr.isChecked();
        hdr.performClick();
        assertEquals(!wasChecked, new CameraSettings(settings, null, false).getBoolean("IsHdrEnabled", wasChecked));

        // screens reached from settings
        assertOpens(settings, screen.findPreference("WatermarkPreferenceScreen"), WatermarkActivity.class);
        assertOpens(settings, screen.findPreference("AboutPreferenceScreen"), AboutActivity.class);
        Intent custom = assertOpens(settings, screen.findPreference("CustomModes"), CustomModesActivity.class);
        assertArrayEquals(BUILT_IN_MODES, custom.getStringArrayExtra("builtInCaptureModeIdList"));
    }

    /**
     * Eight taps on the toolbar ask for the debug passcode, which is refused (its check is native code
     * that does not ship); in debug mode settings shows its debug category, whose Restart asks the
     * camera to restart (its Edit features: DebuggableInstallTest).
     */
    @Test
    public void debugPasscodeRefusedAndDebugModeAsksRestart() {
        Activity settings = start(SettingsActivity.class, new Intent()).get();
        View toolbar = settings.findViewById(R.id.toolbar);
        for (int i = 0; i < 8; i++)
            toolbar.performClick();
        idle(100);
        DialogFragment passcode = (DialogFragment) ((FragmentActivity) settings).getSupportFragmentManager().findFragmentByTag("DebugModePasscode");
        assertNotNull("no passcode dialog", passcode);
        ((EditText) passcode.getDialog().findViewById(android.R.id.edit)).setText("1234");
        ((AlertDialog) passcode.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("Incorrect passcode", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        Activity debug = start(SettingsActivity.class, new Intent().putExtra("isDebugMode", true)).get();
        PreferenceScreen screen = screen(debug);
        ((Preference) screen.findPreference("Restart")).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(debug).getResultCode());
        assertTrue(shadowOf(debug).getResultIntent().getBooleanExtra("isRestartingNeeded", false));
        assertTrue(debug.isFinishing());
    }

    /**
     * About's terms button opens the agreement, which loads its page; the legal screen, as the camera
     * screen's privacy link opens it, loads the privacy policy.
     */
    @Test
    public void aboutOpensAgreementAndLegalLoadsPrivacyPolicy() {
        Activity about = start(AboutActivity.class, new Intent()).get();
        Button terms = findButton(about.getWindow().getDecorView(), "Terms of service");
        terms.performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
        Activity agreement = start(AgreementActivity.class, next).get();
        assertEquals("file:///android_asset/copyright.html",
                shadowOf((WebView) agreement.findViewById(R.id.agreement_webview)).getLastLoadedUrl());

        Intent legalIntent = new Intent().setClass(RuntimeEnvironment.getApplication(), LegalActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Activity legal = start(LegalActivity.class, legalIntent).get();
        assertEquals("file:///android_asset/privacy_policy_en.html",
                shadowOf((WebView) legal.findViewById(R.id.legal_webview)).getLastLoadedUrl());
    }

    /** A log switch turned on turns its feature on when the screen pauses. */
    @Test
    public void logSwitchTurnsFeatureOnWhenPaused() {
        ActivityController<LogSwitchActivity> controller = start(LogSwitchActivity.class, new Intent());
        SwitchPreference log = screen(controller.get()).findPreference("Dump.QuickSnapshot.DebugLog");
        assertFalse(log.isChecked());
        log.performClick();
        controller.pause();
        assertTrue(Feature.Companion.create("Dump.QuickSnapshot.DebugLog").isTrue());
    }

    /**
     * Custom modes lists the preferred modes, stores the list where the capture mode manager reads it,
     * and its add item opens the other modes, whose check box returns the selected mode.
     */
    @Test
    public void customModesStoresListAndAddsOtherModes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomModesActivity.class)
                .putExtra("builtInCaptureModeIdList", BUILT_IN_MODES);
        ActivityController<CustomModesActivity> controller = start(CustomModesActivity.class, intent);
        Activity custom = controller.get();
        View add = custom.findViewById(R.id.add_icon);
        assertNotNull("add item not shown", add);
        ((View) add.getParent()).performClick();
        Intent next = shadowOf(custom).getNextStartedActivity();
        assertEquals(OtherCustomModesActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(new String[] { "Night", "Manual", "Panorama" }, next.getStringArrayExtra("OtherCaptureModeIdList"));
        controller.pause();
        String stored = PreferenceManager.getDefaultSharedPreferences(custom)
                .getString(custom.getString(R.string.settings_key_preferred_capture_mode_list), null);
        assertEquals(",Video,Photo,,,", stored);

        Activity others = start(OtherCustomModesActivity.class, next).get();
        ((Preference) screen(others).findPreference("OtherCustomModesFragment_Night")).performClick();
        Intent result = shadowOf(others).getResultIntent();
        assertArrayEquals(new String[] { "Night" }, result.getStringArrayExtra("SelectedCaptureModeIdList"));
    }

    /**
     * The video resolution screen, started with the extras VideoCaptureMode hands to settings: a
     * resolution picked is returned on back and stored in the capture mode's camera settings.
     */
    @Test
    public void videoResolutionReturnsAndStoresSelection() {
        ArrayList<Resolution> list = new ArrayList<>();
        list.add(new Resolution(1920, 1080, 30.0, 30.0));
        list.add(new Resolution(3840, 2160, 30.0, 30.0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoResolutionSelectorActivity.class)
                .putParcelableArrayListExtra("backVideoResolutionList", list)
                .putExtra("encodingBitRateList", new int[] { 20000000, 50000000 })
                .putExtra("backVideoResolution", list.get(0))
                .putExtra("videoCaptureMode", "Video")
                .putExtra("backVideoPreference", "Video")
                .putExtra("frontVideoPreference", "Video")
                .putExtra("backVideoResolutionSettingsKey", "Resolution.Video.Back");
        VideoResolutionSelectorActivity selector = pickSecondVideoResolution(intent, "BackVideo");
        assertEquals(list.get(1), shadowOf(selector).getResultIntent().getParcelableExtra("backVideoResolution"));
        assertEquals(list.get(1).flattenToString(),
                new CameraSettings(selector, "Video", false).getString("Resolution.Video.Back", null));
    }

    /**
     * The video resolution screen with the front camera's list alone: the front resolution picked is
     * returned on back and stored in the front camera's settings.
     */
    @Test
    public void videoResolutionReturnsAndStoresFrontSelection() {
        ArrayList<Resolution> list = new ArrayList<>();
        list.add(new Resolution(1280, 720, 30.0, 30.0));
        list.add(new Resolution(1920, 1080, 30.0, 30.0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoResolutionSelectorActivity.class)
                .putParcelableArrayListExtra("frontVideoResolutionList", list)
                .putExtra("frontVideoResolution", list.get(0))
                .putExtra("videoCaptureMode", "Video")
                .putExtra("frontVideoPreference", "Video")
                .putExtra("frontVideoResolutionSettingsKey", "Resolution.Video.Front");
        VideoResolutionSelectorActivity selector = pickSecondVideoResolution(intent, "FrontVideo");
        assertEquals(list.get(1), shadowOf(selector).getResultIntent().getParcelableExtra("frontVideoResolution"));
        assertEquals(list.get(1).flattenToString(),
                new CameraSettings(selector, "Video", false).getString("Resolution.Video.Front", null));
    }

    /**
     * Starts the video resolution screen, picks the second of the two resolutions in the given lens's
     * group, goes back and pauses it, which returns RESULT_OK.
     */
    private static VideoResolutionSelectorActivity pickSecondVideoResolution(Intent intent, String group) {
        ActivityController<VideoResolutionSelectorActivity> controller = start(VideoResolutionSelectorActivity.class, intent);
        VideoResolutionSelectorActivity selector = controller.get();
        androidx.preference.PreferenceGroup resolutions = screen(selector).findPreference(group);
        assertEquals(2, resolutions.getPreferenceCount());
        resolutions.getPreference(1).performClick();
        idle(100);
        selector.onBackPressed();
        controller.pause();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        return selector;
    }

    /**
     * The watermark screen shows its preview and switches; the watermark switch stores its value, and
     * back with the custom name on but empty asks first.
     */
    @Test
    public void watermarkShowsPreviewAndStoresSwitch() {
        Activity watermark = start(WatermarkActivity.class, new Intent()).get();
        PreferenceScreen screen = screen(watermark);
        assertNotNull(screen.findPreference("WatermarkPreviewImage"));
        String key = watermark.getString(R.string.settings_key_watermark_is_enabled);
        TwoStatePreference enabled = screen.findPreference(key);
        assertFalse(enabled.isChecked());
        enabled.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(watermark).getBoolean(key, false));

        // custom name turned on but left empty: back asks before leaving
        TwoStatePreference customName = screen.findPreference(watermark.getString(R.string.settings_key_watermark_is_brand_text_enabled));
        customName.performClick();
        watermark.onBackPressed();
        idle(100);
        assertNotNull("no empty name dialog", watermark.getFragmentManager().findFragmentByTag("EmptyBrandText"));
        assertFalse(watermark.isFinishing());
    }


    // Start a settings screen with the given intent, as the system does, and let it settle.
    private static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        if (intent.getComponent() == null)
            intent.setClass(RuntimeEnvironment.getApplication(), type);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle(500);
        assertEquals(type.getSimpleName() + " not resumed", Lifecycle.State.RESUMED,
                ((FragmentActivity) controller.get()).getLifecycle().getCurrentState());
        return controller;
    }

    // Preference screen of the settings fragment a settings screen hosts.
    private static PreferenceScreen screen(Activity activity) {
        AbstractSettingsFragment fragment = (AbstractSettingsFragment) ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.preference);
        assertNotNull("no settings fragment", fragment);
        return fragment.getPreferenceScreen();
    }

    // Tap a preference and check it starts the given screen, which then resumes; returns its intent.
    private static Intent assertOpens(Activity from, Preference preference, Class<? extends Activity> type) {
        preference.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(preference.getKey() + " started nothing", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        start(type, next);
        return next;
    }

    // Button with the given text in a view tree.
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText()))
            return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) view).getChildAt(i), text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    // Run the main looper for the given time.
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }
}
