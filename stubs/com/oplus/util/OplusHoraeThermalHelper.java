// Stand-in for the vendor's Horae thermal service client (com.oplus.util.OplusHoraeThermalHelper),
// which does not ship with the app. It reads the kernel's skin thermal zone instead.
package com.oplus.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Gives the device's skin temperature.
 */
public class OplusHoraeThermalHelper {

    private static final String TAG = "OplusHoraeThermalHelper";

    /**
     * Directory of the kernel's thermal zones.
     */
    private static final String THERMAL_ZONES_DIR = "/sys/class/thermal";

    private static final OplusHoraeThermalHelper INSTANCE = new OplusHoraeThermalHelper();

    private OplusHoraeThermalHelper() {
    }

    /**
     * Get the helper.
     */
    public static OplusHoraeThermalHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Current skin temperature in degrees Celsius, from the first thermal zone whose type names the
     * skin; NaN when the device has none.
     */
    public float getCurrentThermal() {
        File[] zones = new File(THERMAL_ZONES_DIR).listFiles();
        if (zones == null) {
            return Float.NaN;
        }
        for (File zone : zones) {
            String type = readLine(new File(zone, "type"));
            if (type == null || !type.contains("skin")) {
                continue;
            }
            String temp = readLine(new File(zone, "temp"));
            if (temp != null) {
                try {
                    return Integer.parseInt(temp.trim()) / 1000f;
                } catch (NumberFormatException e) {
                    Log.w(TAG, "getCurrentThermal() - Invalid temperature : " + temp);
                }
            }
        }
        return Float.NaN;
    }

    /**
     * First line of a file, or null when it cannot be read.
     */
    private static String readLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
