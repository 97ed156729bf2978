/*
 * Renders the rename dialog's save button. A press trims the typed text and renames the folder's
 * title via MeetingArchiveWriter inside a launched coroutine. Success updates title and archive
 * and hides the dialog; failure sets renameFailed. The renaming flag disables the button while a
 * rename runs, and presses do nothing while summary is Summarizing.
 */
package dev.elrovel.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy
import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingArchiveWriter

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RenameConfirmButton(
    summary: MutableState<MeetingSummaryFlow.State>,
    renaming: MutableState<Boolean>,
    renameFailed: MutableState<Boolean>,
    renameText: MutableState<String>,
    folder: MutableState<File>,
    renameScope: CoroutineScope,
    title: MutableState<String>,
    archive: MutableState<MeetingArchive?>,
    showingRename: MutableState<Boolean>,
    language: AppLanguage,
) {
    // The untrimmed text is checked here, while the trimmed text is what gets saved.
    val canSave = !renaming.value && MeetingArchiveWriter.isUsableTitle(renameText.value)
    TextButton(
        onClick = {
            if (summary.value !is MeetingSummaryFlow.State.Summarizing) {
                renaming.value = true
                renameFailed.value = false
                val name = renameText.value.trim()
                // Captured before launching, so the rename targets the folder current at press
                // time.
                val target = folder.value
                renameScope.launch {
                    val renamed = try {
                        // The writer is rooted at the folder's parent, or at the folder itself
                        // when it has none.
                        onIo { MeetingArchiveWriter(target.parentFile ?: target).renameTitle(target, name) }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failure: Exception) {
                        false
                    } finally {
                        // Cleared on every outcome, cancellation included, so the button becomes
                        // usable again.
                        renaming.value = false
                    }
                    if (renamed) {
                        title.value = name
                        archive.value = archive.value?.withTitle(name)
                        showingRename.value = false
                    } else {
                        renameFailed.value = true
                    }
                }
            }
        },
        enabled = canSave,
    ) {
        Text(OnboardingCopy.archiveRenameSave.get(language))
    }
}
