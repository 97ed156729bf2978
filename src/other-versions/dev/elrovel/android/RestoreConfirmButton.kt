/*
 * Draws the confirm button of a restore-original prompt. Clicking it closes the prompt, then runs
 * TranscriptEditorModel.restore on the folder through runWrite, which shares busy and message. A
 * null result shows the restore-failed message. Otherwise the reloaded archive is reported to the
 * caller as a RESTORED change, and show refreshes the editor state.
 */
package dev.elrovel.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.LocalizedText
import dev.elrovel.core.OnboardingCopy
import dev.elrovel.core.archive.MeetingArchive

import java.io.File

import kotlinx.coroutines.CoroutineScope

@Composable
private fun RestoreConfirmButton(
    confirmRestore: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    message: MutableState<LocalizedText?>,
    scope: CoroutineScope,
    folder: File,
    onArchiveReloaded: (Result<MeetingArchive>, TranscriptEditorModel.Change) -> Unit,
    archive: MutableState<MeetingArchive?>,
    rows: MutableState<List<TranscriptDraftRow>>,
    hasOriginal: MutableState<Boolean>,
    onClose: () -> Unit,
    language: AppLanguage,
) {
    TextButton(
        onClick = {
            confirmRestore.value = false
            runWrite(scope, busy, message, null, { TranscriptEditorModel.restore(folder) }) { loaded ->
                if (loaded == null) {
                    message.value = OnboardingCopy.transcriptRestoreFailed
                } else {
                    // The caller is told of the restore first, with loaded.archive as a Result.
                    // Only then are the local archive, rows and hasOriginal replaced.
                    onArchiveReloaded(loaded.archive, TranscriptEditorModel.Change.RESTORED)
                    show(archive, rows, hasOriginal, onClose, loaded)
                }
            }
        },
        modifier = Modifier.testTag("moqi.archive.transcript.edit.restore.confirm"),
    ) { Text(OnboardingCopy.transcriptRestoreOriginal.get(language)) }
}
