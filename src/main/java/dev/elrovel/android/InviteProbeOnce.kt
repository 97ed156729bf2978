package dev.elrovel.android

/** Process-wide one-shot flag for the invite probe. */
object InviteProbeOnce {
    /**
     * Volatile only makes writes visible across threads. Check-then-set is not atomic.
     */
    @Volatile
    var done: Boolean = false
}
