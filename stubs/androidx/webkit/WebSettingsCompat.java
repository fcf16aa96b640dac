// Stands in for AndroidX webkit's WebSettingsCompat, which Central serves only up to 1.4.0
// (setAlgorithmicDarkeningAllowed needs 1.5.0). Only the members the app calls; the work is done
// by the platform's WebSettings.
package androidx.webkit;

import android.os.Build;
import android.webkit.WebSettings;

/**
 * Compatibility helpers for {@link WebSettings}: dark rendering of web content.
 */
public class WebSettingsCompat {

    /**
     * Web content is never rendered dark (the platform's {@code WebSettings.FORCE_DARK_OFF}).
     */
    @SuppressWarnings("deprecation")
    public static final int FORCE_DARK_OFF = WebSettings.FORCE_DARK_OFF;

    /**
     * Web content is always rendered dark (the platform's {@code WebSettings.FORCE_DARK_ON}).
     */
    @SuppressWarnings("deprecation")
    public static final int FORCE_DARK_ON = WebSettings.FORCE_DARK_ON;

    private WebSettingsCompat() {
    }

    /**
     * Allows or forbids algorithmic darkening of web content (API 33 and up); does nothing on older releases.
     *
     * @param settings the web view's settings
     * @param allow    whether the web view may darken its content when the app's theme is dark
     */
    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        // Older releases get nothing here; AndroidX tries the WebView package, else throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settings.setAlgorithmicDarkeningAllowed(allow);
        }
    }

    /**
     * Sets the force dark mode of web content (API 29 up to 32; later releases ignore it).
     *
     * @param settings  the web view's settings
     * @param forceDark {@link #FORCE_DARK_OFF} or {@link #FORCE_DARK_ON}
     */
    @SuppressWarnings("deprecation")
    public static void setForceDark(WebSettings settings, int forceDark) {
        // Likewise below API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.setForceDark(forceDark);
        }
    }
}
