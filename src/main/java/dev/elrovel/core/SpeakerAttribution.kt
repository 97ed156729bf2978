package dev.elrovel.core

/**
 * Per-token speaker routing. Outside a single-track call the track's own remote flag is used;
 * in a single-track call the speaker label is resolved through the [calibration], which may
 * return null when the token cannot be attributed.
 */
class SpeakerAttribution(
    val isSingleTrack: Boolean,
    val calibration: SpeakerCalibration,
) {
    /**
     * The resolved is-remote for this token, or null if unattributable. [trackIsRemote] is used
     * only when NOT in a single-track call.
     */
    fun isRemote(trackIsRemote: Boolean, speaker: String?): Boolean? {
        if (!isSingleTrack) return trackIsRemote
        // A null from the calibration passes through unchanged, so callers can tell unattributable
        // tokens from local ones; effectiveIsRemote later counts null as not remote.
        return calibration.isRemote(speaker)
    }

    /**
     * Whether the token is treated as remote. Unattributable tokens count as not remote.
     */
    fun effectiveIsRemote(trackIsRemote: Boolean, speaker: String?): Boolean =
        isRemote(trackIsRemote, speaker) == true
}
