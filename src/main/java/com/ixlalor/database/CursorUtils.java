/*
 * Reads typed values from the cursor's current row by column name without throwing. A null cursor,
 * a missing column, an SQL NULL value or any Throwable from the cursor yields the caller's
 * default, or null for strings.
 */
package com.ixlalor.database;

import android.database.Cursor;

public class CursorUtils {
    /**
     * The private constructor keeps this static helper class from being instantiated.
     */
    private CursorUtils() {
    }

    public static int getInt(Cursor cursor, String columnName, int defaultValue) {
        // ret starts as the default and changes only after a successful read, so an exception
        // mid-read still returns the default.
        int ret = defaultValue;
        if (cursor != null) {
            try {
                int index = cursor.getColumnIndex(columnName);
                // getColumnIndex gives -1 for an unknown column, which the index check catches.
                // isNull is tested so a NULL cell returns the default instead of a converted
                // value. E.g. getInt(c, "age", 7) on a row where age is NULL returns 7.
                if (index >= 0 && !cursor.isNull(index)) {
                    ret = cursor.getInt(index);
                }
            } catch (Throwable th) {
            }
        }
        return ret;
    }

    public static long getLong(Cursor cursor, String columnName, long defaultValue) {
        long ret = defaultValue;
        if (cursor != null) {
            try {
                int index = cursor.getColumnIndex(columnName);
                if (index >= 0 && !cursor.isNull(index)) {
                    ret = cursor.getLong(index);
                }
            } catch (Throwable th) {
            }
        }
        return ret;
    }

    public static double getDouble(Cursor cursor, String columnName, double defaultValue) {
        double ret = defaultValue;
        if (cursor != null) {
            try {
                int index = cursor.getColumnIndex(columnName);
                if (index >= 0 && !cursor.isNull(index)) {
                    ret = cursor.getDouble(index);
                }
            } catch (Throwable th) {
            }
        }
        return ret;
    }

    /**
     * Follows the same pattern as the numeric getters, with null returned for a missing, NULL or
     * unreadable value.
     */
    public static String getString(Cursor cursor, String columnName) {
        String ret = null;
        if (cursor != null) {
            try {
                int index = cursor.getColumnIndex(columnName);
                if (index >= 0 && !cursor.isNull(index)) {
                    ret = cursor.getString(index);
                }
            } catch (Throwable th) {
            }
        }
        return ret;
    }
}
