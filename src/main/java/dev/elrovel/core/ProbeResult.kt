package dev.elrovel.core

/**
 * Outcome of the endpoint network probe.
 */
sealed class ProbeResult {
    /** The endpoint answered with HTTP [status] after [latencyMs] milliseconds. */
    data class Responded(val status: Int, val latencyMs: Long) : ProbeResult()

    /** No HTTP response at all. [reason] is a short, diagnostic phrase. */
    data class Unreachable(val reason: String) : ProbeResult() {
        /**
         * Other reasons are free text. Only this one is fixed, so callers can match it by
         * equality.
         */
        companion object {
            /** The stable `reason` for a no-response timeout. */
            const val TIMEOUT = "timeout"
        }
    }
}
