/*
 * Draws the confirm button of a discard-original prompt. Clicking it first closes the prompt, then
 * runs TranscriptEditorModel.discard on the folder through runWrite, which shares the busy and
 * message state. A true result clears hasOriginal, and a false one sets the discard-failed
 * message.
 */
package dev.elrovel.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.LocalizedText
import dev.elrovel.core.OnboardingCopy

import java.io.File

import kotlinx.coroutines.CoroutineScope

@Composable
private fun DiscardConfirmButton(
    confirmDiscard: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    message: MutableState<LocalizedText?>,
    scope: CoroutineScope,
    folder: File,
    hasOriginal: MutableState<Boolean>,
    language: AppLanguage,
) {
    // The label is drawn in the theme's error color, and the test tag lets UI tests find this
    // button.
    TextButton(
        onClick = {
            confirmDiscard.value = false
            runWrite(scope, busy, message, false, { TranscriptEditorModel.discard(folder) }) { discarded ->
                if (discarded) {
                    // After a discard the editor state no longer reports a saved original.
                    hasOriginal.value = false
                } else {
                    message.value = OnboardingCopy.transcriptDiscardFailed
                }
            }
        },
        modifier = Modifier.testTag("moqi.archive.transcript.edit.discard.confirm"),
    ) { Text(OnboardingCopy.transcriptDiscardOriginal.get(language), color = MaterialTheme.colorScheme.error) }
}
