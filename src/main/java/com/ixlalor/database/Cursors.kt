/*
 * Copies the cursor's current row into a ContentValues keyed by column name, keeping each column's
 * stored type.
 */
package com.ixlalor.database

import android.content.ContentValues
import android.database.Cursor

// Read current row of cursor as content values.
fun Cursor.readAsContentValues(): ContentValues {
    val values = ContentValues(columnCount)
    // Columns are visited from last to first, so when names repeat, the value from the
    // lowest-index column is kept; unrecognised type codes are skipped.
    for (i in columnCount - 1 downTo 0) {
        val name = getColumnName(i)
        when (getType(i)) {
            Cursor.FIELD_TYPE_BLOB -> values.put(name, getBlob(i))
            Cursor.FIELD_TYPE_FLOAT -> values.put(name, getDouble(i))
            Cursor.FIELD_TYPE_INTEGER -> values.put(name, getLong(i))
            Cursor.FIELD_TYPE_NULL -> values.putNull(name)
            Cursor.FIELD_TYPE_STRING -> values.put(name, getString(i))
        }
    }
    return values
}
