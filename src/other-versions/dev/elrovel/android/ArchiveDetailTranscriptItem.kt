/*
 * Draws the transcript section of an archive detail screen as one lazy-list item: an optional edit
 * button above a row that opens or closes the transcript. All interaction goes through the
 * MutableState holders passed in. This item only sets the editing and expanded flags, and the
 * caller that owns those states reacts to them. Whether the edit button appears depends on
 * TranscriptEditorModel.offersEditor and on the current summary state.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy
import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingArchiveIndex
import dev.elrovel.core.archive.SummaryVersions

/**
 * The state holders are shared with the caller. This class writes editingTranscript and
 * transcriptExpanded, but only reads hasOriginalTranscript and summary.
 */
private class ArchiveDetailTranscriptItem(
    private val archive: MeetingArchive,
    private val entry: MeetingArchiveIndex.Entry,
    private val version: SummaryVersions.Version?,
    private val language: AppLanguage,
    private val transcriptExpanded: MutableState<Boolean>,
    private val hasOriginalTranscript: MutableState<Boolean>,
    private val summary: MutableState<MeetingSummaryFlow.State>,
    private val editingTranscript: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier.fillMaxWidth().padding(top = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The edit entry is shown only without a selected summary version and
            // is disabled while a summary is being generated.
            if (version == null && TranscriptEditorModel.offersEditor(
                    archive.lines,
                    hasOriginalTranscript.value,
                )
            ) {
                // Reading summary.value during composition means the button becomes enabled again
                // once the state leaves Summarizing.
                val summarizing = summary.value is MeetingSummaryFlow.State.Summarizing
                // Aligned to the column's end with a 48 dp minimum height. The test tag lets UI
                // tests find the button.
                TextButton(
                    onClick = { editingTranscript.value = true },
                    modifier = Modifier
                        .align(Alignment.End)
                        .heightIn(min = 48.dp)
                        .testTag("moqi.archive.transcript.edit"),
                    enabled = !summarizing,
                ) { -> ArchiveDetailEditLabel(language) }
            }
            // Read once for rendering. The toggle lambda reads the state again on click, so it
            // flips the current value rather than this snapshot.
            val expanded = transcriptExpanded.value
            // Without a duration, the label falls back to the line count.
            val label = durationText(
                entry.durationMs,
                language,
            ) ?: OnboardingCopy.fill(
                OnboardingCopy.archiveLineCount[language],
                mapOf("count" to "${archive.lines.size}"),
            )
            TranscriptToggleRow(
                language = language,
                expanded = expanded,
                label = label,
                onToggle = { transcriptExpanded.value = !transcriptExpanded.value },
            )
        }
    }
}
