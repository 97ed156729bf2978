/*
 * Sets up the stored state MainActivity reads at start, launches it, and feeds its microphone from
 * a queue of synthesized speech and silence through Robolectric's ShadowAudioRecord. Tests call
 * prepare and servers first, then mic, then start. await and assertMicStopped move the main looper
 * and the Compose clock in 100 ms steps. close must end every test, so any thread crash caught
 * since start fails it. The sample queue is shared by the test thread and the recording thread
 * under a lock on this object.
 */
package dev.elrovel.android

import android.app.Application
import android.media.AudioRecord
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.ConsentGate
import dev.elrovel.core.MeetingMode
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** What a user has set up before a meeting: the state MainActivity finds when it starts. */
object Meetings {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** UI language chosen, consent given, mode picked, permissions granted; [invite] saved if set. */
    fun prepare(ui: AppLanguage, mode: MeetingMode, invite: String? = null, log: Boolean = true) {
        val prefs = Prefs(app)
        prefs.uiLanguage = ui
        prefs.mode = mode
        prefs.sessionLogEnabled = log
        // Consent is granted at the current time, so the consent gate is passed.
        ConsentGate(File(app.filesDir, "consent.json")).grant(System.currentTimeMillis())
        if (invite != null) InviteCodeStore(app).save(invite)
        // Granted through the shadow, so no permission prompt appears.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS")
    }

    /** An address where nothing listens: a local port just found free. */
    fun deadUrl(): String = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

    /** dev.json pointing at [standIn] (or at [relay]), with a [backup] relay that, unless given, is dead. */
    fun servers(standIn: StandIn, token: String?, relay: String = standIn.relay, backup: String = deadUrl()) =
        standIn.writeDevJson(app, "relayBaseUrl" to relay, "backupRelayBaseUrl" to backup, "sttEndpoint" to standIn.stt, "subscriptionToken" to token)

    private var scenario: ActivityScenario<MainActivity>? = null

    private val crashes = mutableListOf<String>()

    /** Opens the app as the user does and taps Start. A thread that dies would end the app: it is noted. */
    fun start(compose: ComposeTestRule, label: String = "开始") {
        // Replaces the process-wide handler so a thread that throws is recorded. The lock covers
        // several threads dying at once.
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> synchronized(crashes) { crashes += "${thread.name}: $e" } }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The default is the Chinese Start label, and English set-ups pass their own.
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
    }

    fun close() {
        scenario?.close()
        scenario = null
        // Fails and lists every recorded crash. The list is emptied only when there were none.
        synchronized(crashes) { assertEquals(emptyList<String>(), crashes.toList()).also { crashes.clear() } }
    }

    /** [text] spoken by espeak-ng's [voice], as 48 kHz mono float PCM (made under target/). */
    fun say(voice: String, text: String): FloatArray {
        val dir = File("target/speech").apply { mkdirs() }
        // The file name comes from the voice and the text's hash, so the same phrase reuses the
        // same paths.
        val base = File(dir, "$voice-${Integer.toHexString(text.hashCode())}")
        run("espeak-ng", "-v", voice, "-w", "$base.wav", text)
        // Converts to raw 48 kHz mono 32-bit little-endian floats, the format read back below. One
        // second is 48 000 floats, or 192 000 bytes.
        run("sox", "$base.wav", "-r", "48000", "-c", "1", "-e", "floating-point", "-b", "32", "-L", "-t", "raw", "$base.f32")
        val floats = ByteBuffer.wrap(File("$base.f32").readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        return FloatArray(floats.remaining()).also { floats.get(it) }
    }

    /**
     * Zeros for the given length. For example, 0.5 s gives 24 000 samples.
     */
    fun silence(seconds: Double) = FloatArray((seconds * 48_000).toInt())

    /**
     * Counts reads made while recording. It is volatile because the recording thread writes it and
     * the test thread reads it.
     */
    @Volatile var reads = 0
    /**
     * Samples not yet handed out. They are touched only under the lock on Meetings.
     */
    private var queued = FloatArray(0)

    /** From now on the microphone hears [parts] in turn, then silence, at about twice real time. */
    fun play(vararg parts: FloatArray) = synchronized(Meetings) { queued = parts.fold(queued) { a, b -> a + b } }

    fun mic(vararg parts: FloatArray) {
        // Drops anything left from an earlier call before queuing the new parts.
        synchronized(Meetings) { queued = FloatArray(0) }
        play(*parts)
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // At 48 kHz, size samples last size/48 ms, so sleeping size/96 ms delivers
                    // audio at about twice real time. For example, 4 800 samples sleep 50 ms.
                    Thread.sleep(size / 96L)
                    // As on a device: a stopped recorder hands out nothing.
                    if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) return 0
                    reads++
                    synchronized(Meetings) {
                        val n = minOf(size, queued.size)
                        queued.copyInto(data, offset, 0, n)
                        // A short queue is padded with zeros and the full size is always reported,
                        // so once the queue runs out the recorder hears silence.
                        data.fill(0f, offset + n, offset + size)
                        queued = queued.copyOfRange(n, queued.size)
                    }
                    return size
                }
            }
        }
    }

    /** The device's clocks run for 100 ms. */
    private fun ComposeTestRule.tick() {
        mainClock.advanceTimeBy(100)
        // Both clocks must move: Compose timing follows mainClock, and posted work follows the
        // main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
    }

    /** Waits up to [seconds] for [condition] while the device's clocks run (at about twice real time). */
    fun ComposeTestRule.await(seconds: Int, condition: () -> Boolean) {
        // Each round moves device time 100 ms and sleeps 50 ms of real time. So 10 s allows 200
        // rounds, about 20 s of device time.
        repeat(seconds * 20) {
            tick()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("still not so after $seconds s; screen:\n" + onRoot(useUnmergedTree = true).printToString())
    }

    /** The session is stopped: after a second, nothing reads the microphone any more. */
    fun ComposeTestRule.assertMicStopped() {
        // About a second of ticking first lets the session finish stopping. After that, any read
        // in the next 500 ms fails the check.
        repeat(20) { tick().also { Thread.sleep(50) } }
        val before = reads
        Thread.sleep(500)
        assertEquals("the microphone is still read", before, reads)
    }

    private fun run(vararg command: String) {
        val p = ProcessBuilder(*command).redirectErrorStream(true).start()
        // The output is read fully before waitFor, so a full pipe cannot block the child process.
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "${command.first()} failed: $out" }
    }
}
