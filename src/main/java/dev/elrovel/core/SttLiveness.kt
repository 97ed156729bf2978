package dev.elrovel.core

/**
 * Decides whether a tracked connection is stalled: audio loud enough to be speech was sent at or
 * after the last message, and no message has arrived for [STALL_AFTER_MS] since that speech
 * started. Silence records no speech start, so a quiet connection never reads as a stall.
 */
object SttLiveness {
    const val STALL_AFTER_MS = 20_000L

    /** dBFS level above which sent audio counts as speech. */
    const val SPEECH_FLOOR_DBFS = -50f

    /**
     * The comparison is strict, so exactly -50 dBFS is not speech.
     */
    fun isSpeech(levelDbfs: Float): Boolean = levelDbfs > SPEECH_FLOOR_DBFS

    /**
     * Example: message at 1000, speech at 5000, now 25000. 20000 >= 20000, so this is stalled.
     */
    fun decide(
        nowMs: Long,
        lastMessageAtMs: Long,
        speechStartedAtMs: Long?,
        stallAfterMs: Long = STALL_AFTER_MS,
    ): Boolean =
        speechStartedAtMs != null &&
            speechStartedAtMs >= lastMessageAtMs &&
            nowMs - speechStartedAtMs >= stallAfterMs
}
