/*
 * Wraps one SharedPreferences value in a single-column cursor, reading it with the getter that
 * matches the requested Kotlin type, so a content provider can hand stored values to other apps.
 */
package com.nortetec.app.contentprovider

import android.content.SharedPreferences
import android.database.Cursor
import android.database.MatrixCursor

/**
 * The property is public because the public inline getCursor reads it, and Kotlin forbids public
 * inline functions from touching private members.
 */
class SharedPreferenceCursor(val sharedPreferences: SharedPreferences) {

    /**
     * T is reified so T::class can pick the getter at runtime; the cursor's only column is named
     * after the key.
     */
    inline fun <reified T: Any> getCursor(key: String) : Cursor {
        return MatrixCursor(arrayOf(key)).apply {
            // A missing key yields a cursor with no rows, and in that case an unsupported T does
            // not throw.
            if (sharedPreferences.contains(key)) {
                this.newRow().add(
                    when(T::class) {
                        String::class -> sharedPreferences.getString(key, null)
                        // booleans are stored in the cursor as 1 or 0
                        Boolean::class -> if (sharedPreferences.getBoolean(key, false)) 1 else 0
                        Long::class -> sharedPreferences.getLong(key, 0L)
                        Int::class -> sharedPreferences.getInt(key, 0)
                        Float::class -> sharedPreferences.getFloat(key, 0F)
                        else -> throw IllegalArgumentException("Unsupported typeØ")
                    }
                )
            }
        }
    }
}
