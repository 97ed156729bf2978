/*
 * Feeds the find panel's state holders into FindPanel by reading the selected index, counting
 * meetings and setting commands, and wrapping selection and activation in remembered lambdas. A
 * null meeting list stands for results not yet loaded.
 */
package dev.elrovel.android

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.FindCommand
import dev.elrovel.core.FindMeeting
import dev.elrovel.core.FindResults
import dev.elrovel.core.HomeNavItem
import dev.elrovel.core.PromptScenario

/**
 * As an AnimatedVisibilityScope extension, this can only be called inside animated-visibility
 * content.
 */
@Composable
private fun AnimatedVisibilityScope.FindPanelContent(
    language: AppLanguage,
    results: FindResults,
    rows: List<FindRow>,
    meetings: List<FindMeeting>?,
    commands: List<FindCommand>,
    selected: MutableIntState,
    onOpenMeeting: (FindMeeting) -> Unit,
    onNavigate: (HomeNavItem) -> Unit,
    onNewActivity: (PromptScenario) -> Unit,
    find: MutableState<FindState>,
) {
    // Reading intValue here recomposes this panel whenever the selection changes.
    val selectedIndex = selected.intValue
    // Null meetings yields meetingCount 0 and loaded false.
    FindPanel(
        language = language,
        results = results,
        rows = rows,
        selectedIndex = selectedIndex,
        meetingCount = meetings?.size ?: 0,
        settingCount = commands.count { it.isSetting() },
        query = find.value.query,
        loaded = meetings != null,
        onSelect = remember(selected) { { i: Int -> selected.intValue = i } },
        onActivate = remember(onOpenMeeting, onNavigate, onNewActivity) {
            { row: FindRow -> activate(onOpenMeeting, onNavigate, onNewActivity, find, row) }
        },
    )
}
