package co.miveza.renderer;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads filter packages: 3D colour lookup tables from assets/filters, stored as raw bytes (R, G, B
 * per entry; red fastest, then green, then blue) of a cube with size entries per side.
 */
public final class FilterPackageUtil {
    private static final String TAG = "FilterPackageUtil";

    /**
     * Name of the package that leaves colours unchanged.
     */
    public static final String DEFAULT_FILTER = "default";

    private FilterPackageUtil() {
    }

    /**
     * One loaded filter: its name, its lookup table (null for none: colours stay unchanged) and
     * the intensity it is drawn with.
     */
    public static class FilterPackage {
        /**
         * The name the package was loaded by.
         */
        public final String name;

        /**
         * The lookup table, size * size * size RGB entries, or null.
         */
        public final byte[] lut;

        /**
         * Entries per side of the cube; 0 without a table.
         */
        public final int size;

        /**
         * How strongly the table applies, 0..1.
         */
        public float intensity = 1f;

        /**
         * Keeps the given array itself; nothing is copied.
         */
        FilterPackage(String name, byte[] lut, int size) {
            this.name = name;
            this.lut = lut;
            this.size = size;
        }
    }

    /**
     * Loads the package of the given file name. "default", an empty name, a missing asset and a
     * file that is no RGB cube give a package without a table.
     */
    public static FilterPackage loadFilterPackage(AssetManager assets, String name) {
        // A null name gives a package whose name is null.
        if (name == null || name.isEmpty() || DEFAULT_FILTER.equals(name)) {
            return new FilterPackage(name, null, 0);
        }
        byte[] data;
        // Names are looked up under the assets folder "filters/".
        try (InputStream in = assets.open("filters/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int count;
            // read() on a non-empty buffer returns at least one byte or -1, so a result of 0 or
            // less means the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "loadFilterPackage() - Cannot read " + name + ", colours stay unchanged");
            return new FilterPackage(name, null, 0);
        }
        // The byte count is divided by 3 and the cube root rounded to absorb float error. A
        // 33-side cube is 33 * 33 * 33 * 3 = 107811 bytes, which gives 33.
        int size = (int) Math.round(Math.cbrt(data.length / 3.0));
        // Rejects an empty file (size 0), a one-entry cube, and any length that is not exactly
        // three bytes times a whole cube, such as 107812.
        if (size < 2 || size * size * size * 3 != data.length) {
            Log.w(TAG, "loadFilterPackage() - " + name + " is no RGB cube (" + data.length + " bytes)");
            return new FilterPackage(name, null, 0);
        }
        Log.v(TAG, "loadFilterPackage() - Loaded " + name + ", cube size " + size);
        return new FilterPackage(name, data, size);
    }
}
