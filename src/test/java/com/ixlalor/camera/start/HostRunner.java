package com.ixlalor.camera.start;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric's runner with the host's part that comes before the app is installed and its
 * application created: how the app is installed (as a debug build with {@code -Dstart.debuggable=true}),
 * what the phone is ({@link VendorPhone#beforeApplication()}), and that a binding to a service of the app's
 * own package creates that service and hands on its binder, as the system does.
 */
public class HostRunner extends RobolectricTestRunner {

    /**
     * System property that installs the app as a debug build is installed on a phone: its package's
     * manifest built in debug mode, which marks the application debuggable.
     */
    public static final String DEBUGGABLE = "start.debuggable";

    static {
        // the app's own services are bound as the system binds them: created once, their binder handed on
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** Build system properties with the debuggable package, once built. */
    private Properties debugProperties;

    /**
     * Create the runner of a test class.
     * @param testClass Test class.
     * @throws InitializationError If Robolectric cannot run the class.
     */
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = super.getBuildSystemApiProperties();
        // Without the property, or when Robolectric has no build properties, they pass through
        // unchanged and aapt is never run.
        if (properties == null || !Boolean.getBoolean(DEBUGGABLE))
            return properties;
        // Built once per runner and reused for every test of the class, so aapt runs at most once
        // per test class.
        if (this.debugProperties != null)
            return this.debugProperties;
        // Robolectric installs the package of the resource APK, whose compiled manifest it parses
        Properties debug = new Properties();
        // Every other build property is kept; only the resource APK's path is replaced.
        debug.putAll(properties);
        try {
            debug.setProperty("android_resource_apk", debuggableApk(properties.getProperty("android_merged_manifest"),
                    Paths.get(properties.getProperty("android_resource_apk"))).toString());
        } catch (IOException | InterruptedException e) {
            // A failed or interrupted build stops the runner rather than quietly installing the
            // app as a non-debug build.
            throw new IllegalStateException("cannot build the debuggable package", e);
        }
        System.out.println("start: installed as a debug build (android:debuggable)");
        return this.debugProperties = debug;
    }

    // The resource APK with its manifest compiled as a debug build's is (aapt --debug-mode, against the
    // app's resources), beside the APK.
    private static Path debuggableApk(String manifest, Path apk) throws IOException, InterruptedException {
        // Both outputs sit beside the resource APK and are overwritten on each build.
        Path manifestApk = apk.resolveSibling("debuggable-manifest.ap_");
        Path debugApk = apk.resolveSibling("app-debuggable.ap_");
        String framework = System.getenv().getOrDefault("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk");
        // The app's APK is included with -I so the manifest's references to its resources resolve;
        // inheritIO puts aapt's messages in the test output.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "--debug-mode", "-M", manifest, "-I", framework,
                "-I", apk.toString(), "-F", manifestApk.toString()).inheritIO().start();
        if (aapt.waitFor() != 0)
            throw new IOException("aapt failed on " + manifest);
        try (ZipFile app = new ZipFile(apk.toFile()); ZipFile debug = new ZipFile(manifestApk.toFile());
                ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(debugApk))) {
            // Every entry is copied in the app's order; only AndroidManifest.xml comes from aapt's
            // output, so resources and other entries stay as they are.
            for (ZipEntry e : Collections.list(app.entries())) {
                ZipFile from = e.getName().equals("AndroidManifest.xml") ? debug : app;
                ZipEntry entry = from.getEntry(e.getName());
                ZipEntry copy = new ZipEntry(entry);
                // A deflated entry is recompressed here, so its old compressed size would not
                // match and ZipOutputStream would reject it; -1 lets the stream compute it. A
                // stored entry keeps its size and CRC, which a stored entry needs.
                if (copy.getMethod() == ZipEntry.DEFLATED)
                    copy.setCompressedSize(-1);
                out.putNextEntry(copy);
                try (InputStream in = from.getInputStream(entry)) {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
        return debugApk;
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // the sandbox loads its own copy of the host's classes
        Method before = sandbox.bootstrappedClass(VendorPhone.class).getDeclaredMethod("beforeApplication");
        // Called on the sandbox's copy through reflection, as a static method with no instance.
        before.setAccessible(true);
        before.invoke(null);
        // Both calls come before super.beforeTest, which sets up the application state; after it
        // the application would already be created without the vendor's phone.
        Method drop = sandbox.bootstrappedClass(CameraStart.class).getDeclaredMethod("dropMainThreadDispatcher");
        drop.setAccessible(true);
        drop.invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
