/*
 * Checks the audio path from a WAV file to 16-bit packets, along with the level meter, the STT
 * liveness tracker and input-route reporting. The helpers build RIFF files byte by byte, so each
 * decoder rule can be hit with an exactly malformed file. WavFilePcmSource takes an injected clock
 * and sleep, which lets its real-time pacing run instantly and be checked through the recorded
 * sleeps.
 */
package dev.elrovel.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PcmTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Writes a RIFF chunk: a four-byte id, the little-endian body size, the body, and a zero pad
     * byte when the size is odd; the size excludes the pad.
     */
    private fun chunk(id: String, body: ByteArray) = le(8).put(id.toByteArray()).putInt(body.size).array() + body + ByteArray(body.size % 2)

    /**
     * Builds a fmt chunk: tag 1 is integer PCM, 3 IEEE float and 0xFFFE the extensible form, which
     * takes 40 bytes and carries subTag at the start of its subformat; byte rate and block align
     * follow from the arguments, e.g. 96 000 and 2 for 48 kHz mono 16-bit.
     */
    private fun fmt(tag: Int, channels: Int = 1, rate: Int = 48_000, bits: Int = 16, subTag: Int? = null): ByteArray {
        val b = le(if (subTag == null) 16 else 40)
        b.putShort(tag.toShort()).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * bits / 8)
            .putShort((channels * bits / 8).toShort()).putShort(bits.toShort())
        if (subTag != null) b.putShort(22).putShort(bits.toShort()).putInt(4).putShort(subTag.toShort())
        return chunk("fmt ", b.array())
    }

    private fun wav(vararg chunks: ByteArray): ByteArray {
        val body = ByteArrayOutputStream().apply { write("WAVE".toByteArray()); chunks.forEach { write(it) } }.toByteArray()
        return chunk("RIFF", body)
    }

    private fun int16(vararg s: Int) = le(s.size * 2).apply { s.forEach { putShort(it.toShort()) } }.array()
    private fun float32(vararg s: Float) = le(s.size * 4).apply { s.forEach { putFloat(it) } }.array()

    @Test
    fun aWavFileIsFedInRealTimeMeteredDecimatedAndPacked() {
        // 100 ms of a 1 kHz tone at half full scale, so its RMS level is 20·log10(0.5/√2) ≈ -9.03
        // dBFS.
        val tone = IntArray(4_800) { (16_384 * sin(2 * PI * 1_000 * it / 48_000)).toInt() }
        val file = tmp.newFile("tone.wav").apply { writeBytes(wav(fmt(1), chunk("data", int16(*tone)))) }
        var clockNs = 0L
        val sleeps = mutableListOf<Long>()
        // The fake clock moves only when the source sleeps, so each 480-sample read, 10 ms of
        // audio, must sleep the full 10 ms.
        val source = WavFilePcmSource.open(file, { clockNs }) { sleeps += it; clockNs += it }
        val decimator = Decimator()
        val liveness = SttLivenessTracker(connectedAtMs = 0)
        val buf = FloatArray(480)
        var sent = 0
        repeat(10) { i ->
            assertEquals(480, source.read(buf, 480))
            val level = PcmLevel.rmsDbfs(buf)
            if (i > 0) assertEquals(-9.03f, level, 0.1f)
            liveness.noteAudioSent(1_000L + i * 10, level)
            sent += PcmConvert.toS16Le(decimator.process(buf)).size
        }
        assertEquals(List(10) { 10_000_000L }, sleeps)
        // 4 800 samples decimated to 1 600 and packed at two bytes each give 3 200 bytes, a factor
        // of three, down to 16 kHz.
        assertEquals(3_200, sent)
        assertTrue(source.pastEof)
        assertEquals(100L, source.fedMs)
        // Past the end the source still fills the request with silence; after close it returns 0.
        assertEquals(2, source.read(buf, 2))
        assertEquals(0f, buf[1])
        // With no message since the connection, the tracker in this trace turns stalled between 20
        // 999 and 21 000 ms; a message at 21 500 with no speech after it clears the stall.
        assertFalse(liveness.stalled(20_999))
        assertTrue(liveness.stalled(21_000))
        liveness.noteMessage(21_500)
        assertFalse(liveness.stalled(60_000))
        source.close()
        assertEquals(0, source.read(buf, 10))
    }

    @Test
    fun wavDecodingFollowsTheFormatTagAndSkipsOtherChunks() {
        // Integer samples are divided by 32 768, so -32 768 maps to exactly -1.
        assertArrayEquals(floatArrayOf(-1f, 32_767 / 32_768f, 0f), WavFilePcmSource.decode(wav(fmt(1), chunk("data", int16(-32_768, 32_767, 0))), "a"), 0f)
        val floats = floatArrayOf(0.25f, -0.5f)
        // A LIST chunk between fmt and data is skipped, and float data passes through unchanged,
        // also under the extensible tag.
        assertArrayEquals(floats, WavFilePcmSource.decode(wav(fmt(3, bits = 32), chunk("LIST", byteArrayOf(1, 2, 3)), chunk("data", float32(*floats))), "b"), 0f)
        assertArrayEquals(floats, WavFilePcmSource.decode(wav(fmt(0xFFFE, bits = 32, subTag = 3), chunk("data", float32(*floats))), "c"), 0f)
        // The data chunk declares four bytes but the last two are cut off; the one whole sample
        // left is still returned.
        val truncated = wav(fmt(1), chunk("data", int16(100, 200))).let { it.copyOf(it.size - 2) }
        assertEquals(1, WavFilePcmSource.decode(truncated, "d").size)
    }

    @Test
    fun unsupportedWavFilesAreRefused() {
        val data = chunk("data", int16(1))
        // Refused: no RIFF header, 44.1 kHz, stereo, 8-bit, data before fmt, no data chunk, and an
        // extensible fmt chunk cut short of its declared size.
        for (bad in listOf(
            "not a wav file".toByteArray(),
            wav(fmt(1, rate = 44_100), data),
            wav(fmt(1, channels = 2), data),
            wav(fmt(1, bits = 8), data),
            wav(data, fmt(1)),
            wav(fmt(1)),
            wav(fmt(0xFFFE).copyOf(24)),
        )) {
            assertTrue(runCatching { WavFilePcmSource.decode(bad, "x") }.exceptionOrNull() is WavFormatException)
        }
        assertTrue(runCatching { WavFilePcmSource.open(File(tmp.root, "missing.wav")) }.exceptionOrNull() is java.io.IOException)
    }

    @Test
    fun samplesPackAsClampedLittleEndianInt16() {
        // Samples clamp to ±1 and scale by 32 767: 2 becomes 7FFF, both -1 and -7 become 8001, and
        // 0.5 rounds to 4000.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0x7F, 0x01, 0x80.toByte(), 0x00, 0x40, 0x01, 0x80.toByte()),
            PcmConvert.toS16Le(floatArrayOf(2f, -1f, 0.5f, -7f)))
        // All-zero input and a count of 0 give SILENCE_DBFS; the count limits which samples are
        // measured and is capped at the array length.
        assertEquals(PcmLevel.SILENCE_DBFS, PcmLevel.rmsDbfs(FloatArray(4)))
        assertEquals(PcmLevel.SILENCE_DBFS, PcmLevel.rmsDbfs(floatArrayOf(1f), 0))
        assertEquals(0f, PcmLevel.rmsDbfs(floatArrayOf(1f, -1f, 0f, 0f), 2), 1e-6f)
        assertEquals(-6.02f, PcmLevel.rmsDbfs(floatArrayOf(0.5f, -0.5f), 99), 0.01f)
    }

    @Test
    fun sttLivenessNeedsSpeechAfterTheLastMessage() {
        assertFalse(SttLiveness.isSpeech(-50f))
        assertFalse(SttLiveness.decide(25_000, 6_000, 5_000))
        val tracker = SttLivenessTracker(0)
        tracker.noteAudioSent(1_000, -60f)
        tracker.noteAudioSent(2_000, -20f)
        tracker.noteAudioSent(9_000, -20f)
        assertTrue(tracker.stalled(22_000))
        // A reconnect at 23 000 clears the stall, and quietForMs counts from it: 50 000 - 23 000 =
        // 27 000.
        tracker.noteConnected(23_000)
        assertFalse(tracker.stalled(50_000))
        assertEquals(27_000L, tracker.quietForMs(50_000))
    }

    @Test
    fun onlyTheLatestSourceReportsTheInputRoute() {
        class Source : PcmSource {
            var listener: ((InputRoute) -> Unit)? = null
            override fun read(buf: FloatArray, n: Int) = 0
            override fun close() {}
            override fun setRouteListener(listener: ((InputRoute) -> Unit)?) { this.listener = listener }
        }
        // Attaching the second source does not clear the first's listener, but its later reports
        // are dropped, so only the latest source updates current.
        val seen = mutableListOf<InputRoute?>()
        val tracker = InputRouteTracker { seen += it }
        val first = Source()
        val second = Source()
        tracker.attach(first)
        val usb = InputRoute(false, " USB Mic\n")
        first.listener!!(usb)
        tracker.attach(second)
        first.listener!!(InputRoute(true, "stale"))
        second.listener!!(InputRoute(true, "mic"))
        assertEquals(listOf(usb, InputRoute(true, "mic")), seen)
        assertEquals(InputRoute(true, "mic"), tracker.current)
        // Labels are trimmed of whitespace, newlines included; a name of only an ideographic space
        // shows the placeholder.
        assertEquals("USB Mic", AudioRouteLabel.display(usb, AppLanguage.EN))
        assertEquals(AudioRouteLabel.PLACEHOLDER, AudioRouteLabel.display(InputRoute(false, "\u3000"), AppLanguage.EN))
    }
}
