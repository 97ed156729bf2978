/*
 * Filters and thins one audio stream. Each sample enters a ring buffer, and on every third sample
 * the taps are applied across the buffered window to give one output. The state lives in the
 * instance, so one Decimator must serve one stream, with its reads passed in order.
 */
package dev.elrovel.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 48 kHz mono float PCM to 16 kHz: a windowed-sinc low-pass below the new Nyquist, then every
 * third sample. The filter history and the phase of the 1-in-3 pick carry over from one
 * [process] call to the next, so reads of any length join without clicks or drift.
 */
class Decimator {
    private val history = FloatArray(TAPS.size)
    private var pos = 0
    private var phase = 0

    fun process(input: FloatArray): FloatArray {
        // Room for the most outputs one call can give: 10 samples starting at phase 0 give outputs
        // at samples 0, 3, 6 and 9, which is 10 / 3 + 1 = 4.
        val out = FloatArray(input.size / FACTOR + 1)
        var n = 0
        for (sample in input) {
            history[pos] = sample
            pos = (pos + 1) % history.size
            if (phase == 0) {
                var acc = 0f
                // pos now marks the oldest sample, so k runs from oldest to newest. The taps are
                // symmetric, so the direction doesn't change the sum.
                for (k in TAPS.indices) acc += TAPS[k] * history[(pos + k) % history.size]
                out[n++] = acc
            }
            phase = (phase + 1) % FACTOR
        }
        return out.copyOf(n)
    }

    private companion object {
        const val FACTOR = 3

        /** 63 taps, cut-off 7 kHz at 48 kHz, Hann window, unity gain at DC. */
        val TAPS: FloatArray = run {
            val size = 63
            val cutoff = 7_000.0 / PcmSource.SAMPLE_RATE_HZ
            val raw = DoubleArray(size) { i ->
                val m = i - (size - 1) / 2.0
                // At the centre tap the sinc formula would divide by zero, so its limit, 2 ×
                // cutoff, is used.
                val sinc = if (m == 0.0) 2 * cutoff else sin(2 * PI * cutoff * m) / (PI * m)
                sinc * (0.5 - 0.5 * cos(2 * PI * i / (size - 1)))
            }
            val sum = raw.sum()
            // Dividing by the sum makes the 63 taps add up to exactly 1.
            FloatArray(size) { (raw[it] / sum).toFloat() }
        }
    }
}
