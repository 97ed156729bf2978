package dev.elrovel.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import dev.elrovel.core.Decimator
import dev.elrovel.core.EndpointFailoverState
import dev.elrovel.core.PeerLanguageSwitchDetector
import dev.elrovel.core.RelayClient
import dev.elrovel.core.SonioxSessionConfig
import dev.elrovel.core.SonioxStreamClient
import dev.elrovel.core.SonioxTranslationMode
import dev.elrovel.core.SttTrack
import dev.elrovel.core.SubtitleLine
import dev.elrovel.core.TranscriptAssembler
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * One realtime meeting session on Android: mic capture →
 * downconvert to i16le 16 kHz → Soniox realtime → assembled subtitles.
 *
 * A session can only be started once while it is running; [stop] it before
 * starting again.
 */

class MeetingSession(
    private val relayBaseUrl: String,
    private val subscriptionToken: String,
    /** Initial translation route; a detected peer language switch may replace it. */
    route: dev.elrovel.core.SonioxTranslationMode,
    backupRelayBaseUrl: String?,
    private val sttEndpoint: String,
) {
    /** Read by the connect and reconnect paths and replaced from a background
     *  thread on a language switch, hence `@Volatile`. */
    @Volatile
    private var route: SonioxTranslationMode = route
    private val detector = PeerLanguageSwitchDetector()
    private val endpoints = EndpointFailoverState(relayBaseUrl, backupRelayBaseUrl)
    private val running = AtomicBoolean(false)
    /** Every capture/receive loop is bound to one generation; a reconnect bumps
     *  it so stale loops exit instead of tearing down the newer session. */
    private val generation = AtomicInteger(0)
    /** First switch wins: only one reconnect runs at a time; the flag is
     *  cleared when that reconnect thread finishes. */
    private val switching = AtomicBoolean(false)
    /** How many finalized lines have already been fed to [detector]. */
    private var fedFinalCount = 0

    @Volatile private var stream: SonioxStreamClient? = null
    @Volatile private var record: AudioRecord? = null
    /** Audio-thread write, main-thread read — `@Volatile` like [stream]/[record].
     *  UI-facing meter, not control-flow state. */
    @Volatile var deviceFrames: Long = 0
        private set
    @Volatile var failureReason: String? = null
        private set
    val audioBytesSent: Long get() = stream?.audioBytesSent ?: 0L
    val tokenCount: Long get() = stream?.tokenCount ?: 0L

    private val assembler = TranscriptAssembler()
    val finalized: List<SubtitleLine> get() = assembler.finalized
    val draft: SubtitleLine? get() = assembler.draft

    /** Fired from the receive thread on every received message. */
    var onTranscriptChanged: (() -> Unit)? = null

    /** Fired after a language-driven route switch has reconnected. */
    var onPeerLanguageSwitched: ((lang: String) -> Unit)? = null
    var onEndpointSwitched: ((endpoint: String) -> Unit)? = null

    /** Connects to the current endpoint (blocking). If the failover state
     *  accepts the failure, retries once on the backup endpoint. */
    @Throws(IOException::class, InterruptedException::class)
    fun start() {
        // Running is claimed before any network work, so a second start() throws
        // IllegalStateException, and a stop() during connect clears it so the failover below is
        // skipped.
        check(running.compareAndSet(false, true)) { "会话已经在跑" }
        try {
            startOn(endpoints.current)
            return
        } catch (t: Throwable) {
            // A retry needs both conditions: the failover state accepts the error and stop() has
            // not run meanwhile. Otherwise the partly opened capture and stream are torn down and
            // the error is rethrown.
            if (!endpoints.noteFailure(t) || !running.get()) {
                failureReason = "${t::class.java.simpleName}: ${t.message}"
                running.set(false)
                stopQuietly()
                throw t
            }
        }

        // Read after noteFailure accepted the failure; this value is used as the backup endpoint.
        val backup = endpoints.current
        android.util.Log.i("Moqi", "endpoint failover on connect → $backup")
        try {
            startOn(backup)
            onEndpointSwitched?.invoke(backup)
        } catch (e: Throwable) {
            failureReason = "backup ${e::class.java.simpleName}: ${e.message}"
            running.set(false)
            stopQuietly()
            throw e
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun startOn(endpoint: String) {
        /** Relay-minted ephemeral STT key, not [subscriptionToken] itself. */
        val ephemeral = RelayClient(endpoint.toHttpUrl(), subscriptionToken)
            .mintSttKey(SttTrack.LOCAL)

        val client = SonioxStreamClient(sttEndpoint)
        client.start(
            SonioxSessionConfig(
                apiKey = ephemeral.apiKey,
                mode = route,
                enableSpeakerDiarization = true,
            ),
        )
        // Same monitor as stop(): it either ran before this block, and what was just opened is
        // closed again below, or it runs after it and finds the stream and recorder to close.
        synchronized(this) {
            stream = client
            // Bumped after the stream is installed, so loops tied to any earlier generation exit on
            // their next check.
            val gen = generation.incrementAndGet()

            // Mic thread: AudioRecord blocking reads → Decimator → wire. Runs until
            // stop() clears `running` or a reconnect supersedes its generation.
            startCapture(client, gen)
            // Receive thread: blocking poll → assembler → UI callback.
            startReceive(client, gen)
            if (!running.get()) stopQuietly()
        }
    }

    /** Runs [start] on its own thread and reports the outcome (null on success). */
    fun startAsync(onDone: (Throwable?) -> Unit) {
        thread(isDaemon = true, name = "moqi-start") {
            try {
                start()
                onDone(null)
            } catch (t: Throwable) {
                onDone(t)
            }
        }
    }

    /** Capture loop on its own thread, bound to one [gen] and its own [client],
     *  so it exits when a reconnect supersedes it — never closes the newer
     *  stream out from under this read. */
    private fun startCapture(client: SonioxStreamClient, gen: Int) {
        // Negative results are error codes for an unsupported rate, channel or encoding, hence the
        // check below.
        val minBuf = AudioRecord.getMinBufferSize(
            CAPTURE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT,
        )
        check(minBuf > 0) { "AudioRecord 不支持 48k/mono/float（getMinBufferSize=$minBuf）" }
        @Suppress("MissingPermission")
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            CAPTURE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT,
            minBuf * 4,
        )
        // Assigned before the state check and startRecording so stopQuietly can stop and release
        // it from any thread, also when it failed to open.
        record = rec
        // The constructor does not throw when it cannot open the mic; only the state reports it.
        check(rec.state == AudioRecord.STATE_INITIALIZED) {
            "AudioRecord 初始化失败（多半是没有 RECORD_AUDIO 权限）"
        }
        rec.startRecording()
        thread(isDaemon = true, name = "moqi-capture") {
            // 48 000 / 10 = 4800 frames per read, i.e. 100 ms; at 16 kHz that becomes 1600
            // samples, 3200 bytes of i16le.
            val chunk = FloatArray(CAPTURE_HZ / 10) // ~100 ms per read before decimation
            /** Fresh decimator per capture loop: resampler state never carries
             *  over into the next connection. */
            val decimator = Decimator()
            while (running.get() && generation.get() == gen) {
                val n = rec.read(chunk, 0, chunk.size, AudioRecord.READ_BLOCKING)
                // Zero or negative (an error code) sends nothing; the loop condition is rechecked
                // instead.
                if (n <= 0) continue
                deviceFrames += n
                // A short read is trimmed so the decimator never sees stale samples from the
                // previous read.
                val mono = if (n == chunk.size) chunk else chunk.copyOf(n)
                // stop() or a reconnect may close the stream while a read is in hand; that ends this loop.
                try { client.sendAudio(toS16le(decimator.process(mono))) } catch (_: IllegalStateException) { break }
            }
        }
    }

    /** Full reconnect on a new thread (never blocks the caller):
     *  stops the current stream, applies [setRoute] (if any) and resets the
     *  detector, then opens a fresh stream. The new stream is only installed
     *  if the session is still running and no newer generation appeared in the
     *  meantime; otherwise it is closed again. On failure it falls back once to
     *  the backup endpoint, else the session is stopped with [failureReason]. */
    private fun reconnectFor(threadName: String, setRoute: (() -> Unit)?, after: (() -> Unit)? = null) {
        // A request arriving while another reconnect runs is dropped, not queued.
        if (!switching.compareAndSet(false, true)) return
        thread(isDaemon = true, name = threadName) {
            try {
                try {
                    // Bumping first makes the current capture and receive loops stop before their
                    // stream is closed under them.
                    val myGen = generation.incrementAndGet()
                    stopQuietly()
                    if (setRoute != null) {
                        setRoute()
                        // Only a route change resets the detector; an endpoint failover passes
                        // null and keeps its state.
                        resetSwitchDetector()
                    }
                    // stop() ran during teardown, so no new stream is opened.
                    if (!running.get()) return@thread
                    val ephemeral = RelayClient(endpoints.current.toHttpUrl(), subscriptionToken)
                        .mintSttKey(SttTrack.LOCAL)
                    val client = SonioxStreamClient(sttEndpoint)
                    client.start(
                        SonioxSessionConfig(
                            apiKey = ephemeral.apiKey,
                            mode = route,
                            enableSpeakerDiarization = true,
                        ),
                    )
                    // Same monitor as stop(), stopQuietly and feedSwitchDetector, so stop() cannot
                    // slip in between the check and the install.
                    val installed = synchronized(this@MeetingSession) {
                        if (!running.get() || generation.get() != myGen) {
                            false
                        } else {
                            stream = client
                            // A second bump gives the new loops a generation distinct from myGen.
                            val gen = generation.incrementAndGet()
                            startCapture(client, gen)
                            startReceive(client, gen)
                            true
                        }
                    }
                    if (installed) {
                        after?.invoke()
                    } else {
                        // A stream that lost the race is closed best-effort and never published.
                        try {
                            client.finishAudio()
                        } catch (_: Throwable) {
                        }
                        try {
                            client.close()
                        } catch (_: Throwable) {
                        }
                    }
                } catch (t: Throwable) {
                    if (running.get() && endpoints.noteFailure(t)) {
                        val backup = endpoints.current
                        android.util.Log.i("Moqi", "endpoint failover on reconnect → $backup")
                        try {
                            startOn(backup)
                            // An endpoint failover's own `after` would announce the endpoint it
                            // set out for; the switch is announced once, below.
                            if (setRoute != null) after?.invoke()
                            onEndpointSwitched?.invoke(backup)
                            return@thread
                        } catch (_: Throwable) {
                        }
                    }
                    failureReason = "$threadName: ${t::class.java.simpleName}: ${t.message}"
                    running.set(false)
                    stopQuietly()
                }
            } finally {
                // Cleared on every exit path, including the early return and a successful
                // failover.
                switching.set(false)
            }
        }
    }

    private fun startReceive(client: SonioxStreamClient, gen: Int) {
        thread(isDaemon = true, name = "moqi-receive") {
            while (running.get() && generation.get() == gen) {
                // A null poll result just loops again; an exception ends this loop,
                // handing over to an endpoint failover when the failover state allows it.
                val msg = try {
                    // With the 1 s timeout, stop() and generation changes are noticed within about
                    // a second even when no messages arrive.
                    client.poll(1_000)
                } catch (t: Throwable) {
                    // Errors from a superseded generation come from a stream closed on purpose and
                    // are ignored.
                    if (generation.get() == gen) {
                        if (running.get() && endpoints.noteFailure(t)) {
                            val backup = endpoints.current
                            // If a reconnect is already running, this request is dropped and the
                            // loop still ends.
                            reconnectFor("moqi-endpoint-failover", null) { onEndpointSwitched?.invoke(backup) }
                            break
                        }
                        failureReason = "${t::class.java.simpleName}: ${t.message}"
                    }
                    break
                } ?: continue
                // Any received message counts as success for the failover state.
                endpoints.noteSuccess()
                assembler.process(msg)
                onTranscriptChanged?.invoke()
                feedSwitchDetector()
            }
        }
    }

    /** Feeds the finalized lines that are new since the last call to the
     *  detector. When it reports a language switch that
     *  [PeerLanguageSwitchDetector.nextRoute] maps to a different route, a
     *  reconnect with that route is started; unmapped signals are skipped. */
    @Synchronized private fun feedSwitchDetector() {
        val fired = assembler.finalized
        // While a reconnect is in flight the lines are skipped, not fed.
        if (switching.get()) {
            // Lines finalized during a reconnect never reach the detector.
            fedFinalCount = fired.size
            return
        }
        while (fedFinalCount < fired.size) {
            val index = fedFinalCount
            val line = fired[index]
            fedFinalCount++
            val lang = detector.observe(
                id = "$index",
                language = line.sourceLanguage,
                isFinal = line.isFinal,
                mode = route,
            ) ?: continue
            val next = PeerLanguageSwitchDetector.nextRoute(route, lang)
            if (next == null) continue // no route for this language
            reconnectFor("moqi-lang-switch", { route = next }) {
                onPeerLanguageSwitched?.invoke(lang)
            }
            // Later lines are not fed; once switching is set, the next call skips them.
            return
        }
    }

    /**
     * Same lock as feedSwitchDetector, so a reset never interleaves with observe().
     */
    private fun resetSwitchDetector() = synchronized(this) { detector.reset() }

    @Synchronized
    fun stop() {
        // Only the call that clears running tears down; repeated calls are no-ops.
        if (!running.compareAndSet(true, false)) return
        stopQuietly()
    }

    @Synchronized
    private fun stopQuietly() {
        // Each step is guarded on its own so one failure does not skip releasing the rest.
        try {
            record?.stop()
        } catch (_: Throwable) {
        }
        try {
            record?.release()
        } catch (_: Throwable) {
        }
        record = null

        try {
            // End of audio is signalled before the socket is closed.
            stream?.finishAudio()
        } catch (_: Throwable) {
        }
        try {
            stream?.close()
        } catch (_: Throwable) {
        }
        stream = null
    }

    /** f32 → clamped i16, little-endian. */
    private fun toS16le(samples: FloatArray): ByteArray {
        val buf = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (s in samples) {
            val clamped = if (s > 1f) 1f else if (s < -1f) -1f else s
            // 0.5 → 16 383 (16 383.5 truncated); -1 → -32 767, so -32 768 is never produced.
            buf.putShort((clamped * Short.MAX_VALUE).toInt().toShort())
        }
        return buf.array()
    }

    private companion object {
        const val CAPTURE_HZ = 48_000
        const val TARGET_HZ = 16_000
    }
}
