package com.ts.sdk.ui.views

import com.ts.common.internal.core.encryption.pre18.Base64

import java.nio.ByteBuffer

import timber.log.Timber

/** Extension for byte buffer to get byte array */
fun ByteBuffer.toByteArray(): ByteArray {
    // Copying starts at position zero even if the buffer was already read.
    rewind()    // Rewind the buffer to zero
    val data = ByteArray(remaining())
    get(data)   // Copy the buffer into a byte array
    return data // Return the byte array
}

fun String.toBase64(): String {
    return try {
        Base64.encodeToString(toByteArray(), 0).replace("\n", "") //Sometimes, the new line character may sneak in
    } catch (e: Exception) {
        Timber.e("fromBase64() parsing failed. reason: " + e.message)
        // On failure the original text is returned unencoded.
        return this
    }
}
