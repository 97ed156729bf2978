/*
 * Renders the header of one archived meeting as a lazy-list item: its title, a meta line (start
 * time, duration, line count), an action row, and a notice while a title is being generated. Every
 * piece of state comes in as a caller-owned MutableState, so this code only reads those flags and
 * writes requests into them, such as opening the rename dialog or asking for delete confirmation.
 * Rename and delete are disabled while a summary, title generation, rename or delete is running.
 * Share and delete appear only when no summary version is given.
 */
package dev.elrovel.android

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy
import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingArchiveIndex
import dev.elrovel.core.archive.MeetingTitleDisplay
import dev.elrovel.core.archive.SummaryVersions

/**
 * Reading each state's value inside invoke subscribes the composition to it, so changing any of
 * these holders from outside recomposes the header.
 */
internal class ArchiveDetailItem(
    private val language: AppLanguage,
    private val entry: MeetingArchiveIndex.Entry,
    private val archive: MeetingArchive,
    private val titleState: MutableState<String>,
    private val renameTextState: MutableState<String>,
    private val renameFailedState: MutableState<Boolean>,
    private val showingRenameState: MutableState<Boolean>,
    private val version: SummaryVersions.Version?,
    private val shareText: String,
    private val onShare: ((String) -> Unit)?,
    private val context: Context,
    private val shareFailedState: MutableState<Boolean>,
    private val confirmDeleteMeetingState: MutableState<Boolean>,
    private val summaryState: MutableState<MeetingSummaryFlow.State>,
    private val generatingTitleState: MutableState<Boolean>,
    private val renamingState: MutableState<Boolean>,
    private val deletingMeetingState: MutableState<Boolean>,
    private val zh: Boolean,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        ) {
            Text(
                text = MeetingTitleDisplay.text(titleState.value, language),
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                modifier =
                    Modifier
                        .semantics { heading() }
                        .testTag("moqi.archive.title"),
            )
            // listOfNotNull drops any part that is null before joining, so a missing part leaves
            // no stray separator: three parts give "A · B · C", two give "A · C".
            Text(
                text =
                    listOfNotNull(
                        formatStart(entry.startedAtEpochMs),
                        durationText(entry.durationMs, language),
                        OnboardingCopy.fill(
                            OnboardingCopy.archiveLineCount[language],
                            mapOf("count" to archive.lines.size.toString()),
                        ),
                    ).joinToString(" · "),
                color = moqiSecondary,
                fontSize = 13.sp,
                modifier =
                    Modifier
                        .padding(top = 4.dp)
                        .testTag("moqi.archive.meta"),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Any one busy flag disables renaming. For example, an ongoing Summarizing state
                // alone makes this false even when the other three flags are false.
                val canEditTitle =
                    summaryState.value !is MeetingSummaryFlow.State.Summarizing &&
                        !generatingTitleState.value &&
                        !renamingState.value &&
                        !deletingMeetingState.value
                TextButton(
                    onClick = {
                        renameTextState.value = titleState.value
                        renameFailedState.value = false
                        showingRenameState.value = true
                    },
                    enabled = canEditTitle,
                    modifier = Modifier.testTag("archive-rename"),
                ) { ArchiveDetailRenameLabel(language) }
                // Sharing is offered only when no summary version is passed in.
                if (version == null) {
                    IconButton(
                        onClick = {
                            // Without a handler, share directly and flag a failure.
                            (
                                onShare ?: { text: String ->
                                    if (!shareMeetingText(context, text)) {
                                        shareFailedState.value = true
                                    }
                                }
                            )(shareText)
                        },
                        enabled = shareText.isNotBlank(),
                        modifier = Modifier.testTag("moqi.archive.detail.share"),
                        content = { ShareIconContent(zh) },
                    )
                }
                if (version == null) {
                    // These are the same four busy conditions as canEditTitle, so rename and
                    // delete are enabled and disabled together.
                    val canDelete =
                        summaryState.value !is MeetingSummaryFlow.State.Summarizing &&
                            !generatingTitleState.value &&
                            !renamingState.value &&
                            !deletingMeetingState.value
                    TextButton(
                        onClick = {
                            confirmDeleteMeetingState.value = true
                        },
                        enabled = canDelete,
                        modifier =
                            Modifier
                                .heightIn(min = 48.dp)
                                .testTag("moqi.archive.detail.delete"),
                    ) { DeleteLabel(language) }
                }
            }
            // The notice is shown only while title generation runs, which is also when the rename
            // and delete buttons are disabled.
            if (generatingTitleState.value) {
                Text(
                    OnboardingCopy.archiveGeneratingTitle[language],
                    color = moqiSecondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
