package dev.elrovel.android

import androidx.compose.foundation.pager.PagerState
import dev.elrovel.core.MeetingLayout

/**
 * Writes the page the pager has settled on back into the layout when it differs from
 * [MeetingLayout.faceToFacePage].
 *
 * ## Drag → layout
 * A manual drag settling on a page (e.g. "Theirs") writes [faceToFacePage].
 */
internal suspend fun syncLayoutToSettledPage(
    pager: PagerState,
    layout: MeetingLayout,
    onLayout: ((MeetingLayout) -> MeetingLayout) -> Unit,
) {
    // Writes only on a mismatch, so a page already in the layout causes no redundant update.
    if (pager.settledPage != layout.faceToFacePage) {
        // Copies onto the layout passed to the updater rather than the captured one, so other
        // fields changed meanwhile are kept.
        onLayout { current -> current.copy(faceToFacePage = pager.settledPage) }
    }
}
