package dev.elrovel.core

/**
 * Per-connection recorder for the transcript-stall detector. Seeded with the connect instant;
 * reset on every message event. Synchronized, since recording and checking may run on
 * different threads.
 */
class SttLivenessTracker(connectedAtMs: Long) {
    private var speechStartedAtMs: Long? = null
    private var lastMessageAtMs: Long = connectedAtMs

    @Synchronized
    fun noteConnected(nowMs: Long) {
        // A reconnect restarts the quiet clock and drops any pending speech start.
        lastMessageAtMs = nowMs
        speechStartedAtMs = null
    }

    @Synchronized
    fun noteMessage(nowMs: Long) {
        lastMessageAtMs = nowMs
        // Speech before this message can no longer count toward a stall.
        speechStartedAtMs = null
    }

    @Synchronized
    fun noteAudioSent(nowMs: Long, levelDbfs: Float) {
        // Only the first loud frame sets the start; later ones leave it alone. The stall clock
        // therefore runs from speech onset until a message clears it.
        if (SttLiveness.isSpeech(levelDbfs) && speechStartedAtMs == null) {
            speechStartedAtMs = nowMs
        }
    }

    @Synchronized
    fun stalled(nowMs: Long, stallAfterMs: Long = SttLiveness.STALL_AFTER_MS): Boolean =
        SttLiveness.decide(nowMs, lastMessageAtMs, speechStartedAtMs, stallAfterMs)

    /** Time since the last message (or the connect instant). */
    @Synchronized
    fun quietForMs(nowMs: Long): Long = nowMs - lastMessageAtMs
}
