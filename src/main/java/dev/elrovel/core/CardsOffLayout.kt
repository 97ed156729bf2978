package dev.elrovel.core

/**
 * Where the AI-cards side takes the available room, with the off mode and the
 * transcript-maximize mode decided separately.
 */
object CardsOffLayout {

    /**
     * Until the cards are ready, the shared layout is kept even when cards are off, so the side
     * only changes once they can be shown.
     */
    fun slot(cardsOn: Boolean, cardsReady: Boolean, cardsFloating: Boolean): CardsSlot = when {
        // Cards on, or not ready: the shared transcript keeps its side.
        cardsOn || !cardsReady -> CardsSlot.SHARE
        // Off and floating: no side pane.
        cardsFloating -> CardsSlot.NONE
        // Off and docked: a narrow strip instead of the shared side.
        else -> CardsSlot.STRIP
    }

    /** The divider is draggable only while the side is shared and no pane is maximized. */
    fun dividerDraggable(slot: CardsSlot, maximized: MeetingPane?): Boolean =
        slot == CardsSlot.SHARE && maximized == null

    /** The transcript maximize control shows only while the side is shared. */
    fun showsTranscriptMaximize(slot: CardsSlot): Boolean = slot == CardsSlot.SHARE
}
