/*
 * Provides home navigation lists and sections, routes between onboarding and home by first-run
 * state, and ranks recent archive entries.
 */
package dev.elrovel.core

import dev.elrovel.core.archive.MeetingArchiveIndex

object HomeExperience {
    const val RECENT_ACTIVITY_LIMIT = 5

    val DESKTOP_NAV: List<HomeNavItem> = listOf(
        HomeNavItem.HOME,
        HomeNavItem.ARCHIVE,
        HomeNavItem.SETTINGS,
        HomeNavItem.NEW_ACTIVITY,
    )
    val MOBILE_DRAWER: List<HomeNavItem> = listOf(
        HomeNavItem.HOME,
        HomeNavItem.ARCHIVE,
        HomeNavItem.SETTINGS,
    )
    /** Sections shown on the home page. */
    val SECTIONS: List<String> = listOf("recentActivity")

    /**
     * Any non-null step routes to onboarding, including a reopened flow that is already completed.
     */
    fun route(flow: FirstRunFlow): AppRoute =
        if (flow.step != null) AppRoute.ONBOARDING else AppRoute.HOME

    /**
     * Sorts newest start first, breaks ties by descending folder name, then keeps at most five.
     */
    fun recentActivity(entries: List<MeetingArchiveIndex.Entry>): List<MeetingArchiveIndex.Entry> =
        entries.sortedWith(
            compareByDescending<MeetingArchiveIndex.Entry> { it.startedAtEpochMs }
                .thenByDescending { it.folder.name }
        ).take(RECENT_ACTIVITY_LIMIT)
}
