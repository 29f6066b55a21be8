/*
 * Converts between byte arrays and UTF-8 strings for Room, and passes null through unchanged
 * either way.
 */
package com.valbelia.whosclaimbc.data.db

import androidx.room.TypeConverter

class Converters {
    @TypeConverter fun bytesToText(bytes: ByteArray?): String? = bytes?.toString(Charsets.UTF_8)
    @TypeConverter fun textToBytes(text: String?): ByteArray? = text?.toByteArray(Charsets.UTF_8)
}
