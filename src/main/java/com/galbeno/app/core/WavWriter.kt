/*
 * Serialises mono 16-bit PCM into a WAV stream: a fixed header with sizes derived from the sample
 * count, then samples encoded little-endian through a reusable 32 KB buffer. The File overload
 * delegates to the stream overload and syncs the descriptor before closing.
 */
package com.galbeno.app.core

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WavWriter {
    fun write(file: File, pcm: ShortArray, sampleRate: Int = SAMPLE_RATE) {
        FileOutputStream(file).use { output ->
            write(output, pcm, sampleRate)
            output.fd.sync()
        }
    }

    fun write(output: OutputStream, pcm: ShortArray, sampleRate: Int = SAMPLE_RATE) {
        require(sampleRate > 0)
        val bytesPerSample = 2
        val data = pcm.size * bytesPerSample
        // 44-byte PCM WAV header: mono, 16-bit
        val wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // RIFF size counts everything after this field: 36 header bytes plus data, e.g. 16000
        // samples give 32000 data bytes and 32036.
        wav.put("RIFF".toByteArray(Charsets.US_ASCII)).putInt(36 + data)
        wav.put("WAVEfmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
        wav.putShort(1).putShort(1).putInt(sampleRate)
            .putInt(sampleRate * bytesPerSample).putShort(bytesPerSample.toShort()).putShort(16)
        wav.put("data".toByteArray(Charsets.US_ASCII)).putInt(data)
        output.write(wav.array())
        val encoded = ByteBuffer.allocate(32_768).order(ByteOrder.LITTLE_ENDIAN)
        for (sample in pcm) {
            // Flushes only when a whole sample no longer fits, so no sample is split.
            if (encoded.remaining() < Short.SIZE_BYTES) { output.write(encoded.array(), 0, encoded.position()); encoded.clear() }
            encoded.putShort(sample)
        }
        if (encoded.position() > 0) output.write(encoded.array(), 0, encoded.position())
    }
}
