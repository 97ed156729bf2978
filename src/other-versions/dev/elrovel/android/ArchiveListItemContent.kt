/*
 * Renders one entry of a meeting archive list inside a lazy list, working only through
 * MutableState holders passed in by the caller. invoke takes the entry at the given index and
 * draws a tappable row with its title and a metadata line, an optional versions toggle, and a
 * delete button. When the row is expanded, it lists the summary versions already stored in the
 * versions map. Taps never act directly: they only write to open, openVersion, confirmDelete or
 * expanded. The versions map is only read here, and a placeholder shows until it holds this
 * entry's list.
 */
package dev.elrovel.android

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy
import dev.elrovel.core.archive.MeetingArchiveIndex
import dev.elrovel.core.archive.MeetingTitleDisplay
import dev.elrovel.core.archive.SummaryVersions

class ArchiveListItemContent(
    private val items: List<MeetingArchiveIndex.Entry>,
    private val zh: Boolean,
    private val expanded: MutableState<Set<String>>,
    private val language: AppLanguage,
    private val openVersion: MutableState<SummaryVersions.Version?>,
    private val open: MutableState<MeetingArchiveIndex.Entry?>,
    private val confirmDelete: MutableState<MeetingArchiveIndex.Entry?>,
    private val versions: MutableState<Map<String, List<SummaryVersions.Version>>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this lookup throws.
        val entry = items[index]
        // The folder's absolute path is the key for both the expanded set and the versions map, so
        // both must use the same key for a row to find its versions.
        val key = entry.folder.absolutePath
        // Only entries with two or more summaries get a toggle. For example, a count of 1 shows
        // the plain summarized text instead.
        val multi = entry.summaryCount >= 2
        // A key left in expanded is ignored when multi is false, so the row stays collapsed.
        val isExpanded = multi && key in expanded.value
        // 行主体 + 展开钮 + 显眼的删除按钮(点即确认,不 swipe)
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .clickable {
                            // Clearing openVersion before setting open means a tap on the row body
                            // opens the entry with no version chosen, not one left over from an
                            // earlier version tap.
                            openVersion.value = null
                            open.value = entry
                        }
                        .padding(vertical = 10.dp),
            ) {
                Text(
                    MeetingTitleDisplay.text(entry.title, language),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The order sets precedence: a count of 2 or more shows the count text even though
                // hasSummary may also be true.
                val summaryText = when {
                    multi -> summaryCountText(entry.summaryCount, language)
                    entry.hasSummary -> if (zh) "已总结" else "Summarized"
                    else -> if (zh) "未总结" else "Not summarized"
                }
                // listOfNotNull drops any null part, so no empty segment appears between the
                // separators.
                val meta =
                    listOfNotNull(
                        formatStart(entry.startedAtEpochMs),
                        durationText(entry.durationMs, language),
                        OnboardingCopy.fill(
                            OnboardingCopy.archiveLineCount[language],
                            mapOf("count" to entry.lineCount.toString()),
                        ),
                        summaryText,
                    ).joinToString(" · ")
                Text(meta, fontSize = 13.sp, color = moqiSecondary)
            }
            if (multi) {
                // Subtracting or adding the key builds a new set, so the state value changes and
                // readers recompose.
                VersionsToggle(language, entry.summaryCount, isExpanded) {
                    expanded.value =
                        if (isExpanded) expanded.value - key else expanded.value + key
                }
            }
            // Delete only records the entry for a confirmation step; nothing is removed here.
            TextButton(
                onClick = { confirmDelete.value = entry },
                modifier = Modifier.heightIn(min = 48.dp).testTag("moqi.archive.delete"),
            ) { DeleteLabel(language) }
        }
        if (isExpanded) {
            // A missing key means the versions are not loaded yet. An empty list shows no rows and
            // no placeholder.
            val loaded = versions.value[key]
            if (loaded == null) {
                Text(
                    if (zh) "正在读…" else "Reading…",
                    modifier = Modifier.padding(start = 16.dp, bottom = 8.dp),
                    fontSize = 13.sp,
                    color = moqiSecondary,
                )
            } else {
                // vi is the position in the loaded list, so each version row gets its own test
                // tag.
                loaded.forEachIndexed { vi, v ->
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable {
                                    // A version tap sets both the version and the entry, so the
                                    // opener gets both together.
                                    openVersion.value = v
                                    open.value = entry
                                }
                                .padding(start = 16.dp, end = 8.dp)
                                .testTag(archiveVersionRowTag(vi)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 2 by 20 dp bordered box acts as an indent marker for the nested
                        // version rows.
                        Box(
                            modifier =
                                Modifier
                                    .padding(end = 10.dp)
                                    .size(width = 2.dp, height = 20.dp)
                                    .border(1.dp, moqiSecondary),
                        )
                        Text(
                            SummaryVersions.label(v, language),
                            fontSize = 14.sp,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
        }
        // The divider follows every entry, including the last one and any expanded version rows.
        HorizontalDivider()
    }
}
