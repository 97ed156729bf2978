/*
 * Confirm button for deleting a meeting's archive folder. A tap hides the confirmation dialog,
 * marks the deletion as running and captures the current folder. It then deletes that folder off
 * the main thread in the supplied scope, and either returns through onBack or raises the failure
 * flag.
 */
package dev.elrovel.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Confirm button of the delete dialog: closes the dialog, marks the deletion
 * as running and removes the folder in the background.
 */
@Composable
private fun ArchiveDetailDeleteButton(
  confirmDeleteMeeting: MutableState<Boolean>,
  deletingMeeting: MutableState<Boolean>,
  folder: MutableState<File>,
  deleteScope: CoroutineScope,
  onBack: () -> Unit,
  deleteMeetingFailed: MutableState<Boolean>,
  language: AppLanguage,
) {
  TextButton(
    onClick = {
      confirmDeleteMeeting.value = false
      deletingMeeting.value = true
      val target = folder.value
      deleteScope.launch {
        // Deletion runs on the IO dispatcher, and only whether the returned Result succeeded is
        // kept.
        val ok = withContext(Dispatchers.IO) {
          MeetingArchiveDelete.deleteArchive(target).isSuccess
        }
        // Cleared before the branch, so both success and failure end the running state.
        deletingMeeting.value = false
        if (ok) {
          onBack()
        } else {
          deleteMeetingFailed.value = true
        }
      }
    },
    modifier = Modifier.testTag("moqi.archive.detail.delete.confirm"),
  ) { Text(OnboardingCopy.archiveDeleteConfirmAction.get(language)) }
}
