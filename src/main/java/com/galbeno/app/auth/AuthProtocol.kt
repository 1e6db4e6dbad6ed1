package com.galbeno.app.auth

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Reads at most [limit] bytes from this stream, failing instead of buffering an oversized
 * response.
 */
@Throws(AuthFailure::class, IOException::class)
internal fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(4096)
    while (true) {
        val read = read(chunk)
        if (read < 0) break
        // The size is checked before writing, so exactly limit bytes pass, and one byte more fails
        // even when the excess arrived in the last chunk.
        if (buffer.size() + read > limit) throw AuthFailure("auth_server_error")
        buffer.write(chunk, 0, read)
    }
    return buffer.toByteArray()
}
