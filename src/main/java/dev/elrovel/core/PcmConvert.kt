package dev.elrovel.core

import kotlin.math.roundToInt

/**
 * Float-PCM to signed 16-bit little-endian conversion.
 */
object PcmConvert {

    /**
     * Convert a float-PCM block in [-1.0f, 1.0f] to signed int16
     * little-endian bytes. Input samples are clamped to the range so
     * out-of-range values don't wrap around the int16 boundary; the
     * scale factor 32767 (not 32768) keeps the round trip symmetric
     * around zero — feeding +1.0 yields short=+32767, feeding -1.0
     * yields short=-32767, never -32768.
     */
    fun toS16Le(samples: FloatArray): ByteArray {
        val out = ByteArray(samples.size * 2)
        for (i in samples.indices) {
            val clamped = samples[i].coerceIn(-1.0f, 1.0f)
            // Rounds to nearest after scaling, e.g. 0.5f gives 16383.5, which rounds to 16384.
            val pcm = (clamped * 32767f).roundToInt().coerceIn(-32767, 32767).toShort()
            val lo = pcm.toInt() and 0xff
            // Masking keeps only bits 8–15; -32767 (0x8001) yields lo 0x01, hi 0x80, low byte
            // first.
            val hi = (pcm.toInt() ushr 8) and 0xff
            out[i * 2] = lo.toByte()
            out[i * 2 + 1] = hi.toByte()
        }
        return out
    }
}
