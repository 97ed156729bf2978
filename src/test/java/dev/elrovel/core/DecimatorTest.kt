/*
 * Tests Decimator on 48 kHz sine tones. It cuts the rate by three, turning 4,800 samples into
 * 1,600, keeps speech-band tones and suppresses tones that would alias.
 */
package dev.elrovel.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DecimatorTest {
    private fun tone(hz: Double, samples: Int) = FloatArray(samples) { sin(2 * PI * hz * it / 48_000).toFloat() }

    /**
     * Skips the first 100 samples, where the filter is still settling.
     */
    private fun peak(x: FloatArray) = x.drop(100).maxOf { abs(it) }

    @Test
    fun keepsSpeechBandAndDropsWhatWouldAlias() {
        val speech = Decimator().process(tone(1_000.0, 4_800))
        assertEquals(1_600, speech.size)
        assertTrue(peak(speech) in 0.95f..1.05f)
        // 20 kHz lies above the 8 kHz limit of the 16 kHz output, so it must come out below 0.05.
        assertTrue(peak(Decimator().process(tone(20_000.0, 4_800))) < 0.05f)
    }

    @Test
    fun readsOfAnyLengthJoinLikeOneRead() {
        val input = tone(440.0, 4_801)
        val whole = Decimator().process(input)
        val decimator = Decimator()
        // 4,801 samples in uneven pieces, one of them a single sample, must give exactly the
        // one-call output, so filter state and the three-to-one phase carry across calls.
        val pieces = listOf(0..999, 1000..1000, 1001..3332, 3333..4800)
            .map { decimator.process(input.sliceArray(it)) }
            .reduce { a, b -> a + b }
        assertArrayEquals(whole, pieces, 0f)
    }
}
