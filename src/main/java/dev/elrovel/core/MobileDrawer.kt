package dev.elrovel.core

import kotlin.math.abs
import kotlin.math.floor

/**
 * The phone's navigation drawer: whether it is open and which section it points at.
 */
data class MobileDrawer(
    val isOpen: Boolean = false,
    val destination: HomeNavItem = HomeNavItem.HOME,
) {
    /**
     * Tapping the logo opens the drawer without changing the destination.
     */
    fun logoTapped(): MobileDrawer = copy(isOpen = true)

    /**
     * Swiping in from the left edge opens it (see [isEdgeSwipeOpening]).
     */
    fun edgeSwipe(
        startX: Double,
        dx: Double,
        dy: Double,
    ): MobileDrawer = if (!isOpen && isEdgeSwipeOpening(startX, dx, dy)) copy(isOpen = true) else this

    /**
     * A mostly horizontal drag toward the left closes it (see [isSwipeClosing]).
     */
    fun swipe(
        dx: Double,
        dy: Double,
    ): MobileDrawer = if (isOpen && isSwipeClosing(dx, dy)) copy(isOpen = false) else this

    /** Tapping the scrim behind it closes it. */
    fun scrimTapped(): MobileDrawer = copy(isOpen = false)

    /** The close button closes it. */
    fun closeTapped(): MobileDrawer = copy(isOpen = false)

    /** Navigating closes the drawer and sets the destination. */
    fun navigate(to: HomeNavItem): MobileDrawer = MobileDrawer(isOpen = false, destination = to)

    /**
     * width(360) = min(304, floor(288)) = 288, and width(400) = min(304, 320) = 304. Opening and
     * closing share OPEN_DISTANCE, 56 across. A drag starting at x 24 with dx 60 and dy 10 opens,
     * because the edge bound is inclusive. A drag with dx 60 and dy 70 does neither, because it
     * moves more down than across. Closing needs dx of -56 or less.
     */
    companion object {
        /** The fraction of the screen width the drawer covers. */
        const val WIDTH_FRACTION: Double = 0.8

        /** The drawer is never wider than this. */
        const val MAX_WIDTH: Double = 304.0

        /** The drawer's width at a given screen width: the fraction, rounded down, capped at
         *  [MAX_WIDTH]. */
        fun width(screenWidth: Double): Double = minOf(MAX_WIDTH, floor(screenWidth * WIDTH_FRACTION))

        /** How wide the open-gesture strip at the page's left edge is. */
        const val EDGE_WIDTH: Double = 24.0

        /** How far a horizontal drag has to travel before it counts as a swipe. */
        const val OPEN_DISTANCE: Double = 56.0

        /**
         * Whether a drag that began at [startX] opens the drawer: it must start within
         * [EDGE_WIDTH], move right by at least [OPEN_DISTANCE], and move more across than
         * down, so a vertical scroll is not taken for a swipe.
         */
        fun isEdgeSwipeOpening(
            startX: Double,
            dx: Double,
            dy: Double,
        ): Boolean = startX <= EDGE_WIDTH && dx >= OPEN_DISTANCE && abs(dx) > abs(dy)

        /**
         * Whether a drag closes the drawer: it must move left by at least [OPEN_DISTANCE] and
         * more across than down.
         */
        fun isSwipeClosing(
            dx: Double,
            dy: Double,
        ): Boolean = -dx >= OPEN_DISTANCE && abs(dx) > abs(dy)
    }
}
