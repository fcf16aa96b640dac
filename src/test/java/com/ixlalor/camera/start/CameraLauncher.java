package com.ixlalor.camera.start;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the camera app in Robolectric as a launcher does and carries out a person's actions on it,
 * then prints what the app did. Not a surefire test by name; run it with
 * <pre>
 * mvn -B test -Dtest=CameraLauncher -Dstart.actions="tap:ID wait:2000 ..."
 * </pre>
 * or through {@link #main} on the test classpath with the actions as arguments.
 *
 * <p>Actions: {@code tap:ID}, {@code tap:text=TEXT} (an underscore for each space; a shown dialog's
 * views first, as a person taps what is on top), {@code longpress:ID[:MS]} (held MS milliseconds),
 * {@code swipe:left|right|up|down[:ID]}, {@code pinch:in|out[:ID]}, {@code key:NAME[:DEVICE]} (e.g.
 * VOLUME_DOWN, CAMERA), {@code turn:left|right[:MS]}, {@code type:TEXT} (into the shown dialog's
 * text field, an underscore for each space), {@code wait:MS}, {@code back}, {@code allow} and {@code deny}
 * (the answer to the shown permission request). Options:
 * {@code -Dstart.settle=MS} (time given to the app after it resumes, 3000),
 * {@code -Dstart.log=v|d|i|w|e} (show the app's log from that level), {@code -Dstart.views=all}
 * (print hidden views too), {@code -Dstart.phone=vendor} (the host poses as the vendor's phone, on
 * which the app builds its OP camera core: see {@link VendorPhone}), {@code -Dstart.debuggable=true}
 * (install the app as a debug build is installed: its manifest compiled debuggable, see
 * {@link HostRunner}), {@code -Dstart.location=LATITUDE,LONGITUDE} (a location fix from the device's
 * location providers), {@code -Dstart.permissions=ask} (the app installed with none of its dangerous
 * permissions granted: what it asks for is shown as the system's permission request).
 */
public class CameraLauncher extends HostStart {

    /**
     * Run the start from a plain JVM.
     * @param args The actions, one per argument.
     */
    public static void main(String[] args) {
        // Arguments replace -Dstart.actions and are joined with spaces, the separator the test
        // splits on.
        if (args.length > 0)
            System.setProperty("start.actions", String.join(" ", args));
        // The property is set only when not given, so a caller's own value is kept.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = new JUnitCore().run(CameraLauncher.class);
        for (Failure f : r.getFailures())
            System.err.println(f.getTrace());
        System.out.println("start: " + (r.wasSuccessful() ? "OK" : "FAILED"));
        // The exit status is 0 only when the run succeeded, so a script can test it.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * Start the app, carry out the actions and print what it did.
     */
    @Test
    public void start() {
        // The log is set up before the launch, so the app's start-up lines are shown too.
        CameraStart.showLog(System.getProperty("start.log", ""));
        CameraStart start = new CameraStart(System.out);
        start.launch(Long.getLong("start.settle", 3000));
        // Actions are split on spaces or commas; an empty property gives one empty string, which
        // is skipped.
        for (String action : System.getProperty("start.actions", "").trim().split("[\\s,]+")) {
            if (!action.isEmpty())
                start.perform(action);
        }
        // Only the exact value "all" prints hidden views.
        start.report("all".equals(System.getProperty("start.views")));
    }
}
