package dev.elrovel.android

import androidx.compose.foundation.pager.PagerState

import dev.elrovel.core.MeetingLayout

/** Stores the pager's settled page in the layout when it differs from the stored one. */
suspend fun onlineMeetingPageSync(
    pager: PagerState,
    layout: MeetingLayout,
    onLayout: ((MeetingLayout) -> MeetingLayout) -> Unit,
) {
    // Writing only on a change avoids a layout update each time this runs with an unchanged page.
    if (pager.settledPage != layout.meetingPage) {
        onLayout { it.copy(meetingPage = pager.settledPage) }
    }
}
