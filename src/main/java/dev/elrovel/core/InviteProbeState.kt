package dev.elrovel.core

/** Result of an invite-code probe. */
enum class InviteProbeState {
    OK,
    INVALID,
    EXPIRED,
    /**
     * The probe could not decide; failureKind maps this to null.
     */
    UNKNOWN,
}
