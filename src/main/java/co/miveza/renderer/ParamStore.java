package co.miveza.renderer;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of the render parameters: the one set in a context's render states, or else the
 * parameter's neutral default.
 */
public final class ParamStore {
    /**
     * Neutral value of each known parameter: the one that leaves the image unchanged.
     */
    private static final Map<String, Object> defaults = new HashMap<>();

    static {
        // Filled once when the class loads and only read after that.
        defaults.put("distortion_amount", 0f);
        defaults.put("distortion_horizontal", 0f);
        defaults.put("distortion_vertical", 0f);
        defaults.put("highlights", 0f);
        defaults.put("shadows", 0f);
        defaults.put("clarity", 0f);
        defaults.put("blur", 0f);
        defaults.put("flip_x", false);
        defaults.put("flip_y", false);
    }

    private ParamStore() {
    }

    /**
     * Returns the value of key in states, or its default when states does not hold it; null for a
     * parameter with no default (such as "crop") that is not set.
     */
    public static Object get(String key, Map<String, Object> states) {
        // containsKey rather than a null check, so a key set to null returns null instead of its
        // default.
        if (states != null && states.containsKey(key)) {
            return states.get(key);
        }
        // An unknown key that is not set gives null.
        return defaults.get(key);
    }

    /**
     * Same as {@link #get}, under the name some filters use.
     */
    public static Object getValue(String key, Map<String, Object> states) {
        return get(key, states);
    }
}
