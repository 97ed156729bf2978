/*
 * Tests for speaker calibration (choosing which diarized speaker is "self" from early speech) and
 * for the attribution and palette built on it. SpeakerCalibration takes evidence through
 * ingest(speaker, amount, timeMs). It reports its phase with progress(now, window) and gives a
 * winner or a failure reason from finish. Manual assignments override the evidence.
 * SpeakerAttribution consults the calibration only for single-track audio, and until calibration
 * finishes it answers null.
 */
package dev.elrovel.core

import dev.elrovel.core.SpeakerCalibration.FailureReason
import dev.elrovel.core.SpeakerCalibration.ProgressState
import org.junit.Assert.*
import org.junit.Test

class SpeakerTest {
    @Test
    fun theDominantEarlyVoiceBecomesSelfAndTheRestAreRemote() {
        val calibration = SpeakerCalibration()
        val attribution = SpeakerAttribution(isSingleTrack = true, calibration = calibration)
        calibration.restart(10_000)
        calibration.ingest("1", 50, 10_500) // warm-up: ignored
        // The calibration restarted at 10000 ms, so at 10500 ms it is still in warm-up.
        assertEquals(ProgressState.WARMUP, calibration.progress(10_500, 2_000))
        calibration.ingest("1", 14, 12_000)
        calibration.ingest("2", 6, 13_000)
        assertEquals(ProgressState.COLLECTING, calibration.progress(13_500, 2_000))
        // The phase moves from COLLECTING at 13500 ms to READY at 14000 ms with a 2000 ms window.
        assertEquals(ProgressState.READY, calibration.progress(14_000, 2_000))
        // Before finish has chosen a winner, a single-track attribution answers null even for a
        // remote track.
        assertNull(attribution.isRemote(trackIsRemote = true, speaker = "2"))
        // The speaker counts are 14 for "1" and 6 for "2". That split is clear enough for "1" to
        // win with no failure reason.
        assertEquals(SpeakerCalibration.Outcome("1", null), calibration.finish())
        // Once "1" is self, "2" is remote, "1" is local, and a null speaker stays unknown.
        assertEquals(listOf(true, false, null), listOf("2", "1", null).map { attribution.isRemote(false, it) })
        // On a single track, a null speaker is treated as local even though the track is flagged
        // remote.
        assertFalse(attribution.effectiveIsRemote(true, null))
        // Without a single track, the track flag decides, even for the self speaker.
        assertTrue(SpeakerAttribution(false, calibration).effectiveIsRemote(true, "1"))
    }

    @Test
    fun unclearEvidenceFailsWithItsReason() {
        val thin = SpeakerCalibration()
        thin.ingest("1", 7, 2_000)
        // 7 units from one speaker is not enough speech to decide.
        assertEquals(FailureReason.NOT_ENOUGH_SPEECH, thin.finish().failure)
        // Evidence at 20000 ms falls past the deadline and is ignored, so the reason stays the
        // same.
        thin.ingest("1", 50, 20_000) // past the deadline
        assertEquals(FailureReason.NOT_ENOUGH_SPEECH, thin.finish().failure)
        assertEquals(ProgressState.SETTLING, thin.progress(21_000, 2_000))
        assertEquals(ProgressState.READY, thin.progress(22_000, 2_000))

        val split = SpeakerCalibration()
        split.ingest("1", 13, 2_000)
        split.ingest("2", 7, 3_000)
        // A 13 to 7 split is ambiguous, whereas 14 to 6 above was decisive.
        assertEquals(SpeakerCalibration.Outcome(null, FailureReason.AMBIGUOUS), split.finish())
        assertEquals(ProgressState.COLLECTING, split.progress(5_000, 2_000))
    }

    @Test
    fun manualAssignmentsOutrankEvidence() {
        val c = SpeakerCalibration()
        c.ingest("1", 30, 2_000)
        c.ingest("2", 2, 2_000)
        // Assigning "2" as self beats the 30 to 2 evidence for "1".
        c.assignSelf("2")
        assertEquals("2", c.finish().winner)
        // Marking "2" remote also clears its self assignment, so the evidence picks "1" again.
        c.assignRemote("2")
        assertNull(c.selfSpeaker)
        assertEquals(true, c.isRemote("2"))
        assertEquals("1", c.finish().winner)
        c.clearSelfAssignment()
        // Clearing the self assignment leaves both speakers excluded, so no speech counts as
        // evidence.
        assertEquals(FailureReason.NOT_ENOUGH_SPEECH, c.finish().failure) // "1" and "2" both excluded now
        c.restart(0)
        // restart forgets manual assignments as well as evidence.
        assertNull(c.isRemote("2"))
        assertFalse(c.manuallyAssigned)
    }

    @Test
    fun paletteIndexesNumbersDirectlyAndNamesByTheirBytes() {
        // Numeric ids map to an index directly, while other ids ("A", "-1", "说") are indexed from
        // their bytes.
        assertEquals(listOf(4, 1, 6, 3), listOf("12", "A", "-1", "说").map(SpeakerPalette::index))
        assertEquals(0xFFE8A24C.toInt(), SpeakerPalette.colorArgb("9"))
        // The low three bytes match the color asserted for "9". Only the top byte differs.
        assertEquals(0x23E8A24C, SpeakerPalette.backgroundArgb("1"))
        assertEquals("说话人 3", SpeakerPalette.label("3", "zh-Hans"))
    }
}
