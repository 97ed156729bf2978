/*
 * Turns one block of captured samples into a single decibel reading for the mic meter.
 */
package dev.elrovel.core

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * The mic-level meter's arithmetic, kept pure so it can be computed atop any [PcmSource].
 */
public object PcmLevel {
    /** The level reported when there is no signal at all. */
    public const val SILENCE_DBFS: Float = -100f

    /**
     * RMS of `samples[0, n)` in dBFS (0 = full scale) — `20·log10` of the root mean square.
     * No samples, or all-zero samples, are [SILENCE_DBFS], since the log of zero is undefined.
     * `n` clamps to the buffer's size, so a caller that passes a stale count still measures
     * only what was delivered.
     */
    public fun rmsDbfs(samples: FloatArray, n: Int = samples.size): Float {
        // A zero or negative n leaves count at zero or below, which the next line reports as
        // silence.
        val count = minOf(n, samples.size)
        if (count <= 0) return SILENCE_DBFS
        var sumSquares = 0.0
        for (i in 0 until count) sumSquares += samples[i].toDouble() * samples[i].toDouble()
        val rms = sqrt(sumSquares / count)
        // The negated comparison sends a NaN rms to silence as well as a zero one.
        if (!(rms > 0.0)) return SILENCE_DBFS
        // For example, every sample at 0.5 gives rms 0.5 and about -6.02 dBFS, while a very quiet
        // rms of 1e-6 would be -120 and is raised to -100.
        return (20.0 * log10(rms)).toFloat().coerceAtLeast(SILENCE_DBFS)
    }
}
