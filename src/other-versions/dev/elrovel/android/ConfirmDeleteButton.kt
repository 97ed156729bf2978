/*
 * Renders the confirm button of an archive delete prompt, labelled in the given language and
 * coloured as an error. A click first closes the prompt by clearing confirmDelete, then launches a
 * coroutine on the caller's scope that deletes the pending entry's folder through onIo. Success
 * bumps scanTick; failure sets deleteFailed.
 */
package dev.elrovel.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy
import dev.elrovel.core.archive.MeetingArchiveIndex
import dev.elrovel.core.archive.MeetingArchiveWriter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmDeleteButton(
    private val scope: CoroutineScope,
    private val pending: MeetingArchiveIndex.Entry,
    private val confirmDelete: MutableState<MeetingArchiveIndex.Entry?>,
    private val scanTick: MutableState<Int>,
    private val deleteFailed: MutableState<Boolean>,
    private val language: AppLanguage,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on scope and pending only, so the same lambda survives recomposition until either
        // changes; the state holders are not keys.
        val onClick = remember<() -> Unit>(scope, pending) {
            {
                confirmDelete.value = null
                scope.launch {
                    val removed = onIo { MeetingArchiveWriter.delete(pending.folder) }
                    if (removed) {
                        // A changed counter, say 3 to 4, is the only success signal this button
                        // gives.
                        scanTick.value = scanTick.value + 1
                    } else {
                        // The confirm prompt is already closed; report the failure instead.
                        deleteFailed.value = true
                    }
                }
            }
        }
        TextButton(
            onClick = onClick,
            modifier = Modifier.testTag("moqi.archive.delete.confirm"),
        ) {
            Text(
                text = OnboardingCopy.archiveDeleteConfirmAction.get(language),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
