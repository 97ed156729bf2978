/*
 * Loads one meeting's archive off the main thread, turns its lines into editable draft rows, and
 * writes the draft back through TranscriptEditorModel. Control runs in this order: the
 * LaunchedEffect loads and calls show to fill state, the user edits fields on the
 * TranscriptDraftRow objects, and save turns texts and delete flags into ops and routes the
 * outcome to the caller or to the message line. Save, restore and discard all go through one
 * busy-guarded runner, so at most one write runs at a time. While a write runs, rows, buttons and
 * Back are locked.
 */
package dev.elrovel.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.LocalizedText
import dev.elrovel.core.OnboardingCopy
import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingArchiveText

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The in-place transcript editor for one meeting. Each row shows the read
 *  view's muted prefix and an editable body field. A line the user deletes shows
 *  struck through with a KEEP button to undo; cancel discards the draft, save
 *  persists it. When the original transcript is kept, it can be restored or
 *  discarded behind a confirmation. A polite live region carries the
 *  conflict/failure message. */
@Composable
fun TranscriptEditorScreen(
    language: AppLanguage,
    folder: File,
    onArchiveReloaded: (Result<MeetingArchive>, TranscriptEditorModel.Change?) -> Unit,
    onClose: () -> Unit,
) {
    // Only AppLanguage.ZH sets this flag, which selects the prefix format in each row.
    val zh = language == AppLanguage.ZH
    // Every state below is keyed on folder, so opening another meeting resets the draft, flags and
    // message. A null archive means loading is still under way: the spinner shows and save stays
    // disabled.
    val archiveState = remember(folder) { mutableStateOf<MeetingArchive?>(null) }
    val renderState = remember(folder) { mutableStateOf<List<TranscriptDraftRow>>(emptyList()) }
    val hasOriginal = remember(folder) { mutableStateOf(false) }
    val busy = remember(folder) { mutableStateOf(false) } // a save or restore is in flight
    // Holds the conflict or failure message. It is cleared at the start of every write, so a stale
    // message never outlives a retry.
    val errorText = remember(folder) { mutableStateOf<LocalizedText?>(null) }
    // These two flags show the restore and discard confirmation dialogs. Each dialog clears its
    // own flag before it starts any write.
    val confirmRestore = remember(folder) { mutableStateOf(false) }
    val confirmDiscard = remember(folder) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    /** Applies a load result: a loaded archive fills the draft rows, a failed
     *  one closes the editor. */
    fun show(loaded: TranscriptEditorModel.Loaded) {
        // A failed Result closes the editor and leaves the existing archive and rows untouched.
        loaded.archive.onSuccess { archive ->
            archiveState.value = archive
            // Builds one draft row per archive line, in the same order. Row i always stands for
            // lines[i], and save and dirty rely on that pairing.
            renderState.value = archive.lines.map { TranscriptDraftRow(it) }
            hasOriginal.value = loaded.hasOriginal
        }.onFailure { onClose() }
    }

    // Load off the main thread; a failed load is reported before the editor closes.
    LaunchedEffect(folder) {
        // The effect restarts if folder changes, and the load itself runs on the IO dispatcher.
        val loaded = withContext(Dispatchers.IO) { TranscriptEditorModel.load(folder) }
        // Only a failed first load is reported, with a null change. A successful load is not
        // reported, because nothing has changed yet.
        if (loaded.archive.isFailure) {
            onArchiveReloaded(loaded.archive, null)
        }
        // Runs after the report, so the caller learns of a failure before show calls onClose.
        show(loaded)
    }

    /** Shared write runner: one busy lock per mount, so two writes never race.
     *  The work runs on the IO dispatcher; any non-cancellation failure yields
     *  [failed], and the busy flag is always released. */
    fun <T> runWrite(failed: T, work: () -> T, done: (T) -> Unit) {
        // A request made while another write is running is dropped silently: neither work nor done
        // runs for it.
        if (busy.value) return
        busy.value = true
        errorText.value = null
        // Launched in the composition's scope, so leaving the screen cancels the write. Rethrowing
        // the CancellationException lets cancellation propagate, and done is then skipped.
        scope.launch {
            val r = try {
                withContext(Dispatchers.IO) { work() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only Exception is caught, so an Error still propagates. Any other thrown failure
                // becomes the caller's failed value, for example SaveOutcome.Failed or null for
                // restore.
                failed
            } finally {
                // The lock is released before done runs, and also on cancellation. A done callback
                // can therefore start a new write.
                busy.value = false
            }
            // Runs in the launching scope after the IO work returns, so the state writes in each
            // done callback happen outside the IO dispatcher.
            done(r)
        }
    }

    // Keyed on the list instance, so a new list from show gets a fresh derived state. The form is
    // dirty when any row yields a non-null op. For example, if only row 2's text differs, op(2, …)
    // is non-null and dirty becomes true, which enables Save.
    val dirty = remember(renderState.value) { derivedStateOf {
        renderState.value.withIndex().any { (index, row) ->
            TranscriptEditorModel.op(index, row.line, row.text, row.deleted) != null
        }
    } }

    fun save() {
        // Null while loading; save then does nothing.
        val lines = archiveState.value?.lines
        if (lines != null) {
            // Texts and delete flags are captured when Save is tapped. The rows turn read-only
            // while the write runs, so the captured values match what is shown.
            val texts = renderState.value.map { it.text }
            val deleted = renderState.value.map { it.deleted }
            // The ops are built against the same loaded lines that are passed to save below.
            val ops = TranscriptEditorModel.ops(lines, texts, deleted)
            runWrite(TranscriptEditorModel.SaveOutcome.Failed, {
                TranscriptEditorModel.save(folder, lines, ops)
            }) { outcome ->
                when (outcome) {
                    is TranscriptEditorModel.SaveOutcome.Saved -> {
                        // A successful save reports the reloaded archive tagged SAVED and only
                        // then closes the editor.
                        onArchiveReloaded(
                            outcome.reloaded,
                            TranscriptEditorModel.Change.SAVED,
                        )
                        onClose()
                    }
                    // Unchanged closes the editor without calling onArchiveReloaded.
                    TranscriptEditorModel.SaveOutcome.Unchanged -> onClose()
                    // On a conflict the editor stays open with the draft intact, so the user can
                    // see the message and decide what to do.
                    TranscriptEditorModel.SaveOutcome.Conflict -> {
                        errorText.value = OnboardingCopy.transcriptEditConflict
                    }
                    // Reached both from the model's own result and from any exception that
                    // runWrite converted to Failed.
                    TranscriptEditorModel.SaveOutcome.Failed -> {
                        errorText.value = OnboardingCopy.transcriptEditFailed
                    }
                }
            }
        }
    }

    // Back is ignored while a write is in flight, so the screen stays mounted until done has run.
    BackHandler { if (!busy.value) onClose() }

    // Restore runs only after this confirmation. A null result, from the model or from an
    // exception, shows the failure message.
    if (confirmRestore.value) {
        AlertDialog(
            onDismissRequest = { confirmRestore.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRestore.value = false
                        runWrite(null, { TranscriptEditorModel.restore(folder) }) { restored ->
                            if (restored == null) {
                                errorText.value = OnboardingCopy.transcriptEditFailed
                            } else {
                                // The restored load result is reported as RESTORED. show then
                                // replaces the rows with the restored lines and refreshes
                                // hasOriginal; if the restored archive is a failure, show closes
                                // the editor instead.
                                onArchiveReloaded(restored.archive, TranscriptEditorModel.Change.RESTORED)
                                show(restored)
                            }
                        }
                    },
                    modifier = Modifier.testTag(TRANSCRIPT_RESTORE_CONFIRM_TAG),
                ) { Text(OnboardingCopy.transcriptRestoreOriginal[language]) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmRestore.value = false },
                ) { Text(OnboardingCopy.transcriptEditCancel[language]) }
            },
            title = { Text(OnboardingCopy.transcriptRestoreConfirmTitle[language]) },
            text = {
                Text(
                    OnboardingCopy.transcriptRestoreConfirmBody[language],
                )
            },
        )
    }

    // Discard removes the kept original after confirmation. The draft rows and archive are left as
    // they are.
    if (confirmDiscard.value) {
    AlertDialog(
        onDismissRequest = { confirmDiscard.value = false },
        confirmButton = {
            TextButton(
                onClick = {
                    confirmDiscard.value = false
                    runWrite(false, { TranscriptEditorModel.discard(folder) }) { discarded ->
                        if (discarded) {
                            // On success only the original-kept row disappears, and no reload is
                            // reported.
                            hasOriginal.value = false
                        } else {
                            errorText.value = OnboardingCopy.transcriptEditFailed
                        }
                    }
                },
                modifier = Modifier.testTag(TRANSCRIPT_DISCARD_CONFIRM_TAG),
            ) { Text(OnboardingCopy.transcriptDiscardOriginal[language]) }
        },
        dismissButton = {
            TextButton(
                onClick = { confirmDiscard.value = false },
            ) { Text(OnboardingCopy.transcriptEditCancel[language]) }
        },
        title = { Text(OnboardingCopy.transcriptDiscardConfirmTitle[language]) },
        text = { Text(OnboardingCopy.transcriptDiscardConfirmBody[language]) },
    )
}

    // A single column holds the header, the optional message and the scrolling rows.
    Column(
        modifier = Modifier.fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .testTag(TRANSCRIPT_EDITOR_TAG),
    ) {
        // Single-row header: title left, cancel + save right.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = OnboardingCopy.transcriptEdit[language],
                modifier = Modifier.weight(1f).semantics { heading() },
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Cancel closes without confirmation, so any unsaved draft is lost.
            TextButton(
                // Cancel discards the draft and returns to the read view.
                onClick = { onClose() },
                modifier = Modifier.heightIn(min = 48.dp).testTag(TRANSCRIPT_EDIT_CANCEL_TAG),
                enabled = !busy.value, // a save or restore is in flight
            ) { Text(OnboardingCopy.transcriptEditCancel[language]) }
            // Save needs all three: no write running, at least one changed row, and a loaded
            // archive.
            Button(
                onClick = { save() },
                modifier = Modifier.heightIn(min = 48.dp).testTag(TRANSCRIPT_EDIT_SAVE_TAG),
                enabled = !busy.value && dirty.value && archiveState.value != null,
            ) { Text(OnboardingCopy.transcriptEditSave[language]) }
        }
        // The failure/conflict message, announced politely.
        errorText.value?.let { message ->
            Text(
                text = message[language],
                modifier = Modifier.padding(top = 4.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite }
                    .testTag(TRANSCRIPT_EDIT_MESSAGE_TAG),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
        }

        // Until show succeeds, a centred spinner stands in for the row list.
        val loaded = archiveState.value
        if (loaded == null) {
            Box(Modifier.fillMaxWidth().padding(top = 24.dp), Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // The weight lets the list take the height left under the header and message, so it
            // scrolls instead of pushing the header off screen.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                item(key = "help") {
                    Text(
                        text = OnboardingCopy.transcriptEditHelp[language],
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        color = moqiSecondary,
                        fontSize = 14.sp,
                    )
                }
                // This row appears only while a kept original exists, and it hides again once
                // discard succeeds.
                if (hasOriginal.value) item(key = "original") {
                    Row(
                        modifier = Modifier.fillMaxWidth().testTag(TRANSCRIPT_ORIGINAL_KEPT_TAG),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = OnboardingCopy.transcriptOriginalKept[language],
                            modifier = Modifier.weight(1f),
                            color = moqiSecondary,
                            fontSize = 13.sp,
                        )
                        TextButton(
                            onClick = { confirmRestore.value = true },
                            modifier = Modifier.testTag(TRANSCRIPT_RESTORE_TAG),
                            enabled = !busy.value,
                        ) { Text(OnboardingCopy.transcriptRestoreOriginal[language]) }
                        TextButton(
                            onClick = { confirmDiscard.value = true },
                            modifier = Modifier.testTag(TRANSCRIPT_DISCARD_TAG),
                            enabled = !busy.value,
                        ) { Text(OnboardingCopy.transcriptDiscardOriginal[language]) }
                    }
                }
                // Keys are row positions. This screen never removes or reorders rows, because
                // deleting a line only sets a flag, so each index keeps the same line until show
                // replaces the list.
                itemsIndexed(
                    items = renderState.value,
                    key = { index, _ -> index }, // stable per-line identity
                ) { index, row ->
                    TranscriptEditRow(
                        language,
                        index,
                        row,
                        loaded.startedAtEpochMs,
                        zh,
                        busy.value, // a save or restore locks every row
                    )
                }
            }
        }
    }
}

/** Test tags for the editor's controls. */
internal const val TRANSCRIPT_EDITOR_TAG = "moqi.archive.transcript.editor"
/**
 * Tag strings used to find each control in UI tests.
 */
internal const val TRANSCRIPT_EDIT_MESSAGE_TAG = "moqi.archive.transcript.edit.message"
internal const val TRANSCRIPT_EDIT_CANCEL_TAG = "moqi.archive.transcript.edit.cancel"
internal const val TRANSCRIPT_EDIT_SAVE_TAG = "moqi.archive.transcript.edit.save"
internal const val TRANSCRIPT_ORIGINAL_KEPT_TAG = "moqi.archive.transcript.edit.original"
internal const val TRANSCRIPT_RESTORE_TAG = "moqi.archive.transcript.edit.restore"
internal const val TRANSCRIPT_RESTORE_CONFIRM_TAG = "moqi.archive.transcript.edit.restore.confirm"
internal const val TRANSCRIPT_DISCARD_TAG = "moqi.archive.transcript.edit.discard"
internal const val TRANSCRIPT_DISCARD_CONFIRM_TAG = "moqi.archive.transcript.edit.discard.confirm"

/** The testTag for the i-th editor row. */
internal fun transcriptEditRowTag(index: Int) = "moqi.archive.transcript.edit.row.$index"
/** The testTag for the i-th editor row's editable body field. */
internal fun transcriptEditFieldTag(index: Int) = "moqi.archive.transcript.edit.row.$index.field"
/** The testTag for the i-th editor row's delete/keep toggle. */
internal fun transcriptEditLineToggleTag(index: Int) = "moqi.archive.transcript.edit.row.$index.toggle"

/** One edit row's non-editable prefix, rendered by [MeetingArchiveText.rowsText]
 *  from the line with its text blanked, with trailing whitespace trimmed. */
internal fun transcriptRowPrefix(
    line: MeetingArchive.Line,
    startedAtEpochMs: Long,
    zh: Boolean,
): String = MeetingArchiveText.rowsText(listOf(line.copy(text = "", translation = null)), startedAtEpochMs, zh)
    .trimEnd()

/** One editable transcript row: a muted prefix above the body field, and a
 *  delete toggle, or a KEEP button to undo a delete. */
@Composable
private fun TranscriptEditRow(
    language: AppLanguage,
    index: Int,
    row: TranscriptDraftRow,
    startedAtEpochMs: Long,
    zh: Boolean,
    readOnly: Boolean, // a save or restore is in flight — the row locks to read-only
) {
    // The line is the memo key, so the prefix depends only on the line, the start time and the
    // format flag, not on the edited text.
    val line = row.line
    // Memoised so a keystroke does not rebuild the prefix.
    val prefix = remember(line, startedAtEpochMs, zh) {
        transcriptRowPrefix(row.line, startedAtEpochMs, zh)
    }
    val deleted = row.deleted // a struck line mutes the prefix
    // Each row carries an index-based tag, so a test can address a row by its position in the
    // draft.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
            .testTag(transcriptEditRowTag(index)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the row's free width, leaving the toggle its natural size at
        // the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = prefix,
                modifier = Modifier.alpha(if (deleted) 0.5f else 1f),
                color = moqiSecondary,
                fontSize = 13.sp,
            )
            // A deleted row disables the field, so struck text takes no edits.
            OutlinedTextField(
                value = row.text,
                onValueChange = { row.text = it },
                modifier = Modifier.fillMaxWidth()
                    .testTag(transcriptEditFieldTag(index)),
                enabled = !deleted, // a deleted line takes no further edits
                readOnly = readOnly, // a save is in flight
                textStyle = LocalTextStyle.current.copy(
                    fontSize = 14.sp,
                    textDecoration = if (deleted) TextDecoration.LineThrough else TextDecoration.None,
                ),
            )
        }
        // Both branches share one toggle tag, so a test finds the toggle whether the line is
        // deleted or kept.
        if (deleted) {
            // Undo the delete.
            TextButton(
                onClick = { row.deleted = false },
                modifier = Modifier.heightIn(min = 48.dp)
                    .testTag(transcriptEditLineToggleTag(index)),
                enabled = !readOnly,
            ) { Text(OnboardingCopy.transcriptEditKeepLine[language]) }
        } else {
            // Deleting only sets the flag and keeps row.text. KEEP therefore brings back the line
            // as it was last edited, not as it was loaded.
            IconButton(
                onClick = { row.deleted = true },
                modifier = Modifier.testTag(transcriptEditLineToggleTag(index)),
                enabled = !readOnly,
            ) {
                // The icon carries a localized description, so screen readers announce the delete
                // action.
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = OnboardingCopy.transcriptEditDeleteLine[
                        language,
                    ],
                    tint = moqiSecondary,
                )
            }
        }
    }
}
