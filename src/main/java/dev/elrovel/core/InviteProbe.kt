package dev.elrovel.core

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/**
 * Pure classification for invite-code probes: turn a probe response into an [InviteProbeState].
 *
 * Rules:
 *
 * - **2xx** → [InviteProbeState.OK], or [InviteProbeState.EXPIRED] if the expiry is ≤ `nowMs`,
 *   or [InviteProbeState.UNKNOWN] if the expiry field cannot be parsed.
 * - **Non-2xx with HTTP status** → classified through [StartFailureMessage.classify]; an expired code maps to
 *   [InviteProbeState.EXPIRED], an invalid code to [InviteProbeState.INVALID], anything else to
 *   [InviteProbeState.UNKNOWN].
 * - **No HTTP response** (status ≤ 0) → [InviteProbeState.UNKNOWN].
 */
object InviteProbe {
    /**
     * Classify the outcome of a probe that returned a raw `(status, code, inviteCodeExpiresAt)` tuple.
     * [inviteCodeExpiresAt] should be the ISO-8601 expiry string from a 2xx response body; pass `null` when
     * status is non-2xx (no body to inspect).
     */
    fun decide(
        status: Int,
        code: String?,
        inviteCodeExpiresAt: String?,
        nowMs: Long,
    ): InviteProbeState {
        if (status in 200..299) {
            // A missing expiry counts as OK. A present but blank or unreadable expiry gives
            // UNKNOWN, never OK.
            return when (val e = parseIsoMs(inviteCodeExpiresAt)) {
                Unparseable -> InviteProbeState.UNKNOWN
                NoExpiry -> InviteProbeState.OK
                is ExpiresAt -> if (e.epochMs <= nowMs) InviteProbeState.EXPIRED else InviteProbeState.OK
            }
        }
        // Status zero or below means no HTTP response. This is checked only after the 2xx branch.
        if (status <= 0) return InviteProbeState.UNKNOWN
        // Status and code are wrapped in a RelayException so probes share the start-failure
        // classification.
        val kind = StartFailureMessage.classify(RelayException(status, code, "probe"))
        return when (kind) {
            StartFailureKind.INVITE_CODE_EXPIRED -> InviteProbeState.EXPIRED
            StartFailureKind.INVITE_CODE_INVALID -> InviteProbeState.INVALID
            else -> InviteProbeState.UNKNOWN
        }
    }

    /** Classify a [Result] outcome of an entitlement request directly. */
    fun decide(outcome: Result<Entitlement>, nowMs: Long): InviteProbeState {
        val entitlement = outcome.getOrNull()
        // A successful entitlement is treated as status 200, so its expiry follows the 2xx rules.
        if (entitlement != null) return decide(200, null, entitlement.inviteCodeExpiresAt, nowMs)
        // Failure path: walk causes to find a RelayException.
        val e = generateSequence(outcome.exceptionOrNull()) { it.cause }
            .filterIsInstance<RelayException>()
            .firstOrNull()
        // With no RelayException anywhere in the cause chain, status 0 yields UNKNOWN.
        return if (e != null) decide(e.statusCode, e.code, null, nowMs) else decide(0, null, null, nowMs)
    }

    /**
     * User-facing failure kind for a probe state. [InviteProbeState.UNKNOWN] and [InviteProbeState.OK] → `null`.
     */
    fun failureKind(state: InviteProbeState): StartFailureKind? =
        when (state) {
            InviteProbeState.INVALID -> StartFailureKind.INVITE_CODE_INVALID
            InviteProbeState.EXPIRED -> StartFailureKind.INVITE_CODE_EXPIRED
            InviteProbeState.UNKNOWN, InviteProbeState.OK -> null
        }

    /**
     * There are three outcomes, so that an absent expiry (OK) and a broken one (UNKNOWN) classify
     * differently.
     */
    private sealed interface Expiry

    /** Absent `inviteCodeExpiresAt`. */
    private data object NoExpiry : Expiry

    private data class ExpiresAt(val epochMs: Long) : Expiry

    /** Field present but not a usable instant; probe cannot establish an expiry. */
    private data object Unparseable : Expiry

    private fun parseIsoMs(s: String?): Expiry {
        if (s == null) return NoExpiry
        val t = s.trim()
        // A whitespace-only field is Unparseable, not NoExpiry.
        if (t.isEmpty()) return Unparseable
        return try {
            ExpiresAt(Instant.parse(t).toEpochMilli())
        } catch (_: DateTimeParseException) {
            try {
                // This fallback accepts strings carrying an explicit offset, such as "+02:00",
                // that Instant.parse may reject.
                ExpiresAt(OffsetDateTime.parse(t).toInstant().toEpochMilli())
            } catch (_: DateTimeParseException) {
                Unparseable
            }
        }
    }
}
