package dev.elrovel.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MeetingLayoutTest {
    @Test
    fun dragPinchAndPageTurnsGiveTheLayoutTheScreenDraws() {
        var layout = MeetingLayout.DEFAULT
        layout = layout.copy(promptFraction = MeetingLayout.dragged(layout.promptFraction, by = 30.0, total = 300.0))
        layout = layout.copy(fontStep = MeetingLayout.fontStepFrom(1.5625, layout.fontStep + 1))
        layout = layout.copy(meetingPage = MeetingPage.CARDS.ordinal, faceToFacePage = 7)
        assertEquals(0.65, layout.promptFraction, 1e-9)
        assertEquals(3, layout.fontStep)
        assertEquals(1.331, MeetingLayout.fontScale(layout.fontStep), 1e-9)
        assertEquals(MeetingPage.CARDS.ordinal, layout.meetingPage)
        assertEquals(FaceToFacePage.THEIRS.ordinal, layout.faceToFacePage)
    }

    @Test
    fun everyValueIsClampedAndBadInputNeverDividesOrJumps() {
        val wild = MeetingLayout(Double.NaN, -9, -1, 99)
        assertEquals(MeetingLayout(0.5, -2, 0, 2), wild)
        assertEquals(0.85, MeetingLayout.clampFraction(0.9), 0.0)
        assertEquals(0.15, MeetingLayout.dragged(0.2, -400.0, 300.0), 0.0)
        assertEquals(0.85, MeetingLayout.dragged(0.9, 30.0, 0.0), 0.0)
        assertEquals(0.4, MeetingLayout.dragged(0.4, 1.0, Double.POSITIVE_INFINITY), 0.0)
        assertEquals(1 / 1.21, MeetingLayout.fontScale(-2), 1e-9)
        assertEquals(1.4641, MeetingLayout.fontScale(9), 1e-9)
    }

    @Test
    fun pinchStepsRoundHalfStepsAwayFromZero() {
        assertEquals(-1, MeetingLayout.fontStepFrom(Math.pow(1.25, -4.5), 4))
        assertEquals(3, MeetingLayout.fontStepFrom(Math.pow(1.25, 2.5), 0))
        assertEquals(0, MeetingLayout.fontStepFrom(Math.pow(1.25, 0.49), 0))
        assertEquals(4, MeetingLayout.fontStepFrom(100.0, 0))
        assertEquals(2, MeetingLayout.fontStepFrom(0.0, 2))
        assertEquals(2, MeetingLayout.fontStepFrom(Double.NaN, 2))
        assertEquals(4, MeetingLayout.fontStepFrom(Math.pow(1.25, 1_001.0), 9))
    }

    @Test
    fun cardsOffShrinksTheSideOnlyOnceCardsAreReady() {
        assertEquals(CardsSlot.SHARE, CardsOffLayout.slot(cardsOn = true, cardsReady = true, cardsFloating = true))
        assertEquals(CardsSlot.SHARE, CardsOffLayout.slot(cardsOn = false, cardsReady = false, cardsFloating = true))
        assertEquals(CardsSlot.NONE, CardsOffLayout.slot(cardsOn = false, cardsReady = true, cardsFloating = true))
        assertEquals(CardsSlot.STRIP, CardsOffLayout.slot(cardsOn = false, cardsReady = true, cardsFloating = false))
        assertTrue(CardsOffLayout.dividerDraggable(CardsSlot.SHARE, null))
        assertFalse(CardsOffLayout.dividerDraggable(CardsSlot.SHARE, MeetingPane.CARDS))
        assertFalse(CardsOffLayout.dividerDraggable(CardsSlot.STRIP, null))
        assertFalse(CardsOffLayout.showsTranscriptMaximize(CardsSlot.NONE))
    }

    @Test
    fun ownSubtitlesHideOnlyLinesKnownToBeMine() {
        val lines = listOf("them" to true, "me" to false, "unknown" to null)
        assertEquals(listOf("them", "unknown"), OwnSubtitles.visible(lines, false) { it.second }.map { it.first })
        assertEquals(lines, OwnSubtitles.visible(lines, true) { it.second })
        assertEquals(TranscriptPaneTitle.THEM, OwnSubtitles.paneTitle(false))
        assertTrue(OwnSubtitles.tagShown(false, null))
        assertFalse(OwnSubtitles.tagShown(false, true))
    }
}
