/*
 * Checks MeetingLayout, an immutable value that clamps every constructor argument, and the pure
 * helpers the screen uses around it. dragged, fontStepFrom and fontScale compute new values that
 * the tests copy into the layout; CardsOffLayout and OwnSubtitles decide slots and visibility from
 * flags.
 */
package dev.elrovel.core

import org.junit.Assert.*
import org.junit.Test

class MeetingLayoutTest {
    @Test
    fun dragPinchAndPageTurnsGiveTheLayoutTheScreenDraws() {
        var layout = MeetingLayout.DEFAULT
        // Dragging 30 over a total of 300 adds a tenth, reaching 0.65.
        layout = layout.copy(promptFraction = MeetingLayout.dragged(layout.promptFraction, by = 30.0, total = 300.0))
        // 1.5625 is 1.25 squared, so the pinch adds two steps to the one already added: step 3,
        // scale 1.1³ = 1.331; page 7 clamps to the last face-to-face page.
        layout = layout.copy(fontStep = MeetingLayout.fontStepFrom(1.5625, layout.fontStep + 1), meetingPage = 2, faceToFacePage = 7)
        assertEquals(0.65, layout.promptFraction, 1e-9)
        assertEquals(1.331, MeetingLayout.fontScale(layout.fontStep), 1e-9)
        assertEquals(listOf(MeetingPage.CARDS.ordinal, FaceToFacePage.THEIRS.ordinal), listOf(layout.meetingPage, layout.faceToFacePage))
    }

    @Test
    fun everyValueIsClampedAndBadInputNeverDividesOrJumps() {
        // A NaN fraction becomes 0.5, font steps clamp to -2..4, and pages clamp to their valid
        // ordinals.
        assertEquals(MeetingLayout(0.5, -2, 0, 2), MeetingLayout(Double.NaN, -9, -1, 99))
        // Fractions clamp to 0.15..0.85; a zero total leaves the fraction unmoved, and an infinite
        // one adds nothing.
        assertEquals(listOf(0.85, 0.15, 0.85, 0.4), listOf(MeetingLayout.clampFraction(0.9), MeetingLayout.dragged(0.2, -400.0, 300.0),
            MeetingLayout.dragged(0.9, 30.0, 0.0), MeetingLayout.dragged(0.4, 1.0, Double.POSITIVE_INFINITY)))
        assertEquals(1 / 1.21, MeetingLayout.fontScale(-2), 1e-9)
        assertEquals(1.4641, MeetingLayout.fontScale(9), 1e-9)
    }

    @Test
    fun pinchStepsRoundHalfStepsAwayFromZeroAndIgnoreNonsense() {
        fun step(exponent: Double, base: Int) = MeetingLayout.fontStepFrom(Math.pow(1.25, exponent), base)
        // The exponent rounds half away from zero, so 4 + (-5) = -1 and 0 + 3 = 3; results clamp
        // to 4 even from base 9, and a zero or NaN scale keeps the base step.
        assertEquals(listOf(-1, 3, 0, 4, 4), listOf(step(-4.5, 4), step(2.5, 0), step(0.49, 0), step(30.0, 0), step(1_001.0, 9)))
        assertEquals(2, MeetingLayout.fontStepFrom(0.0, 2))
        assertEquals(2, MeetingLayout.fontStepFrom(Double.NaN, 2))
    }

    @Test
    fun cardsOffShrinksTheSideOnlyOnceCardsAreReady() {
        // The slot is SHARE unless the first flag is false and the second true; then the third
        // flag chooses NONE over STRIP.
        assertEquals(listOf(CardsSlot.SHARE, CardsSlot.SHARE, CardsSlot.NONE, CardsSlot.STRIP), listOf(
            CardsOffLayout.slot(true, true, true), CardsOffLayout.slot(false, false, true),
            CardsOffLayout.slot(false, true, true), CardsOffLayout.slot(false, true, false),
        ))
        // The divider drags only when no pane is given, and STRIP shows no transcript maximize
        // control.
        assertTrue(CardsOffLayout.dividerDraggable(CardsSlot.SHARE, null))
        assertFalse(CardsOffLayout.dividerDraggable(CardsSlot.SHARE, MeetingPane.CARDS))
        assertFalse(CardsOffLayout.showsTranscriptMaximize(CardsSlot.STRIP))
    }

    @Test
    fun ownSubtitlesHideOnlyLinesKnownToBeMine() {
        val lines = listOf("them" to true, "me" to false, "unknown" to null)
        // Only lines whose selector returns false are hidden, unknown ones stay, and passing true
        // shows them all.
        assertEquals(listOf("them", "unknown"), OwnSubtitles.visible(lines, false) { it.second }.map { it.first })
        assertEquals(lines, OwnSubtitles.visible(lines, true) { it.second })
        assertTrue(OwnSubtitles.tagShown(false, null))
        assertFalse(OwnSubtitles.tagShown(false, true))
    }
}
