/*
 * Renders the summary section of an archived meeting's detail screen. It shows a heading, a label
 * for the viewed version, pickers for format and output language, a summarize button, and one
 * status slot driven by MeetingSummaryFlow.State. Every control reads and writes the MutableState
 * holders passed in by the caller, and that same set of holders is handed whole to startSummary
 * and post, which update it after background work. The Done branch shows a fresh result that was
 * not attached to the archive, and the stored summary from existingSummaryState is shown only when
 * the state is not Done. While the state is Summarizing, the pickers and the summarize button are
 * disabled.
 */
package dev.elrovel.android

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.nameIn
import dev.elrovel.core.OnboardingCopy
import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingSummarizer
import dev.elrovel.core.archive.SummaryCopyText
import dev.elrovel.core.archive.SummaryFormat
import dev.elrovel.core.archive.SummaryRecord
import dev.elrovel.core.archive.SummaryVersions
import java.io.File
import kotlin.concurrent.thread

/**
 * This composable holds no remembered state of its own, so each recomposition rebuilds the layout
 * from the passed holders. The zh flag picks between the hard-coded Chinese and English strings,
 * while language keys the OnboardingCopy tables and the localized names. From archive it reads
 * only the transcript lines checked for canSummarize.
 */
@Composable
private fun ArchiveDetailContent(
    language: AppLanguage,
    archive: MeetingArchive,
    archiveState: MutableState<MeetingArchive?>,
    summaryState: MutableState<MeetingSummaryFlow.State>,
    renamingState: MutableState<Boolean>,
    deletingVersionState: MutableState<Boolean>,
    context: Context,
    zh: Boolean,
    transcriptEditedState: MutableState<Boolean>,
    folderState: MutableState<File>,
    formatState: MutableState<SummaryFormat>,
    outputLanguageState: MutableState<AppLanguage>,
    mainHandler: Handler,
    existingSummaryState: MutableState<String?>,
    recordState: MutableState<SummaryRecord?>,
    summaryReadErrorState: MutableState<String?>,
    viewingState: MutableState<SummaryVersions.Version?>,
    titleState: MutableState<String>,
    confirmVersionDeleteState: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Summarize controls + generated/viewed summary.
                    Text(
                        OnboardingCopy.summaryHeader[language],
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.semantics { heading() },
                    )
                    // Read into a local so the null check smart-casts. A null viewingState means
                    // no version label above and no delete-version button below.
                    val shownVersion = viewingState.value
                    if (shownVersion != null) {
                        Text(
                            SummaryVersions.label(shownVersion, language),
                            modifier = Modifier.testTag("moqi.archive.version.label"),
                            color = moqiSecondary,
                            fontSize = 13.sp,
                        )
                    }
                    // Derived on every recomposition. It gates both pickers, the summarize button
                    // and the delete-version button, and sets the working flag of the stored
                    // summary's SummaryContent.
                    val summarizing = summaryState.value is MeetingSummaryFlow.State.Summarizing
                    // Options come from SummaryFormat.DISPLAY_ORDER, so the menu follows that
                    // list's order. Each Triple holds the localized title, the option's test tag
                    // and its click action.
                    ChoiceMenu(
                        label = OnboardingCopy.summarySummarizeAs[language],
                        selectedTitle = formatState.value.title[language],
                        enabled = !summarizing,
                        testTag = "moqi.archive.format",
                        options = SummaryFormat.DISPLAY_ORDER.map { fmt ->
                            Triple(fmt.title[language], archiveFormatOptionTag(fmt)) {
                                // Picking a format only updates formatState. Nothing is
                                // regenerated until a summarize or retry button calls
                                // startSummary, which receives formatState.
                                formatState.value = fmt
                            }
                        },
                    )
                    // Each language is named in the UI language through nameIn, so the output
                    // language can differ from the screen language, for example a Chinese UI
                    // asking for English output.
                    ChoiceMenu(
                        label = OnboardingCopy.summaryLanguage[language],
                        selectedTitle = outputLanguageState.value.nameIn(language),
                        enabled = !summarizing,
                        testTag = "moqi.archive.language",
                        options = AppLanguage.entries.map { lang ->
                            Triple(lang.nameIn(language), archiveLanguageOptionTag(lang)) {
                                // As with formats, the choice is only stored here and is read by
                                // startSummary on the next press.
                                outputLanguageState.value = lang
                            }
                        },
                    )
                    // Any entry with transcript lines can be summarized; an
                    // entry without lines has nothing to summarize.
                    val canSummarize = !summarizing &&
                        !deletingVersionState.value && archive.lines.isNotEmpty()
                    // The label comes from the zh flag rather than an OnboardingCopy table, so it
                    // has exactly two forms whatever the value of language.
                    val summarizePendingLabel = if (zh) {
                        "总结"
                    } else {
                        "Summarize"
                    }
                    // The button is enabled only by canSummarize. For example, an archive with
                    // zero transcript lines keeps it disabled even while Idle, and so does a
                    // summary or version deletion in progress.
                    Button(
                        onClick = {
                            startSummary(
                                context = context,
                                language = language,
                                zh = zh,
                                archiveState = archiveState,
                                summaryState = summaryState,
                                renamingState = renamingState,
                                deletingVersionState = deletingVersionState,
                                transcriptEditedState = transcriptEditedState,
                                folderState = folderState,
                                formatState = formatState,
                                outputLanguageState = outputLanguageState,
                                mainHandler = mainHandler,
                                existingSummaryState = existingSummaryState,
                                recordState = recordState,
                                summaryReadErrorState = summaryReadErrorState,
                                viewingState = viewingState,
                                titleState = titleState,
                            )
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .testTag("moqi.ended.summarize"),
                        enabled = canSummarize,
                    ) {
                        Text(summarizePendingLabel)
                    }
                    // Shown when the transcript was edited and a summary (or an
                    // unreadable one) already exists.
                    if (transcriptEditedState.value &&
                        (existingSummaryState.value != null || summaryReadErrorState.value != null)
                    ) {
                        // The hint needs both conditions. An edited transcript with neither a
                        // stored summary nor a read error shows no hint.
                        Text(
                            OnboardingCopy.transcriptEditedHint[language],
                            modifier = Modifier.testTag("moqi.archive.transcript.edited-hint"),
                            color = moqiSecondary,
                            fontSize = 13.sp,
                        )
                    }
                    // A summary that exists but cannot be read is told apart
                    // from "no summary yet".
                    val summaryReadError = summaryReadErrorState.value
                    // A non-null read error also suppresses the "no summary" text at the bottom,
                    // because that branch requires summaryReadErrorState to be null.
                    if (summaryReadError != null) {
                        // The error string is inserted as-is after the fixed sentence in the
                        // chosen language.
                        Text(
                            if (zh) "这场会有一份总结，但读不出来：$summaryReadError"
                            else "This meeting has a summary, but it could not be read: $summaryReadError",
                            modifier = Modifier.testTag("moqi.archive.summary.error"),
                            color = moqiSecondary,
                            fontSize = 13.sp,
                        )
                    }
                    // One slot for the summarize lifecycle.
                    when (val state = summaryState.value) {
                        is MeetingSummaryFlow.State.Summarizing -> {
                            // The Failed and Done branches use the same test tag, so one tag finds
                            // whichever status is currently in the slot.
                            Text(
                                // First-time generation vs. regeneration: the
                                // latter already has a summary on screen below.
                                if (existingSummaryState.value == null) {
                                    // A null existingSummaryState means no stored summary was
                                    // loaded, so this is a first generation.
                                    OnboardingCopy.summaryGenerating[language]
                                } else {
                                    // A non-null value means the stored body is still drawn below,
                                    // with working set to true because summarizing is true in this
                                    // branch.
                                    OnboardingCopy.summaryRegenerating[language]
                                },
                                modifier = Modifier.semantics {
                                    // A polite live region lets accessibility services announce
                                    // changes to this text without cutting off speech already in
                                    // progress.
                                    liveRegion = LiveRegionMode.Polite
                                }.testTag("moqi.ended.summary.state"),
                                color = moqiSecondary,
                                fontSize = 13.sp,
                            )
                        }
                        is MeetingSummaryFlow.State.Failed -> {
                            // Failure text, plus a retry when the failure is
                            // retryable or fixable.
                            Text(
                                state.text,
                                modifier = Modifier.semantics {
                                    liveRegion = LiveRegionMode.Polite
                                }.testTag("moqi.ended.summary.state"),
                                color = moqiSecondary,
                                fontSize = 13.sp,
                            )
                            // Retry appears if either flag is true. A failure that is neither
                            // retryable nor fixable shows only its text.
                            if (state.retryable || state.fixable) {
                                // Retry passes the same arguments as the main button, so it uses
                                // the current format and language selections, not those of the
                                // failed run.
                                OutlinedButton(
                                    onClick = {
                                        startSummary(
                                            context = context,
                                            language = language,
                                            zh = zh,
                                            archiveState = archiveState,
                                            summaryState = summaryState,
                                            renamingState = renamingState,
                                            deletingVersionState = deletingVersionState,
                                            transcriptEditedState = transcriptEditedState,
                                            folderState = folderState,
                                            formatState = formatState,
                                            outputLanguageState = outputLanguageState,
                                            mainHandler = mainHandler,
                                            existingSummaryState = existingSummaryState,
                                            recordState = recordState,
                                            summaryReadErrorState = summaryReadErrorState,
                                            viewingState = viewingState,
                                            titleState = titleState,
                                        )
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text(if (zh) "重试" else "Retry") }
                            }
                        }
                        is MeetingSummaryFlow.State.Done -> {
                            // The summary is on screen but not yet in the
                            // archive — say so and offer copy.
                            Text(
                                buildString {
                                    // The fixed warning comes first. Any attachError follows in
                                    // parentheses: full-width with no space in Chinese, ASCII with
                                    // a leading space in English.
                                    append(
                                        if (zh) "这份总结还没进归档 —— 可以先拷走"
                                        else "Not in the archive yet — copy it if you want to keep it",
                                    )
                                    // When attachError is null, only the fixed sentence is shown.
                                    state.attachError?.let {
                                        append(if (zh) "（$it）" else " ($it)")
                                    }
                                },
                                modifier = Modifier.testTag("moqi.ended.summary.state"),
                                color = moqiSecondary,
                                fontSize = 13.sp,
                            )
                            // Retry attaching the summary to the archive.
                            OutlinedButton(
                                onClick = {
                                    summaryState.value = MeetingSummaryFlow.State.Summarizing
                                    val folder = folderState.value
                                    thread(isDaemon = true) {
                                        // The state is set to Summarizing and the folder is read
                                        // from folderState before the thread starts, so the attach
                                        // targets the folder current at click time.
                                        // MeetingSummaryFlow.attach is evaluated on the daemon
                                        // thread. Its result goes to post together with
                                        // mainHandler and the state holders. The summary is
                                        // rebuilt from the Done state's title and markdown, along
                                        // with its record.
                                        post(
                                            mainHandler,
                                            folderState,
                                            existingSummaryState,
                                            recordState,
                                            summaryReadErrorState,
                                            viewingState,
                                            titleState,
                                            summaryState,
                                            MeetingSummaryFlow.attach(
                                                folder,
                                                MeetingSummarizer.Summary(state.title, state.markdown),
                                                state.record,
                                            ),
                                        )
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                                    .testTag("moqi.ended.summary.retryattach"),
                            ) {
                                Text(if (zh) "重新归档" else "Retry attach")
                            }
                            // The fresh markdown is drawn with working set to false. Its format
                            // comes from state.record and is null when there is no record.
                            SummaryContent(
                                markdown = state.markdown,
                                format = state.record?.format,
                                working = false,
                            )
                            // The copy text is built from the Done state's own title and markdown,
                            // not from titleState, so it matches the unarchived result on screen.
                            CopySummaryButton(
                                language = language,
                                shareText = SummaryCopyText.shareText(
                                    title = state.title,
                                    markdown = state.markdown,
                                    format = state.record?.format,
                                ),
                            )
                        }
                        // Idle draws nothing in the slot. The stored summary, or the "none" text
                        // below, covers this case.
                        MeetingSummaryFlow.State.Idle -> {}
                    }
                    // The stored copy is hidden while a fresh, not yet
                    // archived result is shown.
                    existingSummaryState.value?.let { body ->
                        if (summaryState.value !is MeetingSummaryFlow.State.Done) {
                            // The Box exists only to carry the test tag around the stored
                            // summary's content.
                            Box(modifier = Modifier.testTag("moqi.archive.summary")) {
                                // working follows summarizing, so the stored body stays visible
                                // during a regeneration instead of disappearing.
                                SummaryContent(
                                    markdown = body,
                                    format = recordState.value?.format,
                                    working = summarizing,
                                )
                            }
                            // Share exactly what was read.
                            CopySummaryButton(
                                language = language,
                                shareText = SummaryCopyText.shareText(
                                    title = titleState.value,
                                    markdown = body,
                                    format = recordState.value?.format,
                                ),
                            )
                            // Only a viewed version can be deleted.
                            if (viewingState.value != null) {
                                // The click only sets confirmVersionDeleteState, and the button
                                // deletes nothing itself. It is disabled while summarizing or
                                // while a version deletion is already running, so a second
                                // deletion cannot be requested meanwhile.
                                OutlinedButton(
                                    onClick = { confirmVersionDeleteState.value = true },
                                    modifier = Modifier
                                        .heightIn(min = 48.dp)
                                        .testTag("moqi.archive.version.delete"),
                                    enabled = !summarizing && !deletingVersionState.value,
                                ) {
                                    Text(if (zh) "删除版本" else "Delete version")
                                }
                            }
                        }
                    } ?: if (
                        !existingSummaryState.value.let { it != null } &&
                        summaryReadErrorState.value == null &&
                        summaryState.value is MeetingSummaryFlow.State.Idle
                    ) {
                        // The elvis branch runs only when existingSummaryState is null, because
                        // the let lambda returns Unit whenever a body exists. This text therefore
                        // means no stored summary, no read error and an Idle flow. For example, a
                        // Failed state with no stored summary shows only the failure text and its
                        // retry, not this line.
                        Text(
                            OnboardingCopy.summaryNone[language],
                            color = moqiSecondary,
                            fontSize = 13.sp,
                        )
                    } else null
    }
}
