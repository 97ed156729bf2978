package dev.elrovel.android

import androidx.compose.runtime.MutableState
import dev.elrovel.core.archive.MeetingArchiveWriter
import java.io.File

/**
 * Deletes the meeting dir through [onIo], clears [deletingMeeting], then invokes [onBack]
 * on success or sets [deleteMeetingFailed] on failure.
 */
internal suspend fun deleteMeeting(
    target: File,
    onBack: () -> Unit,
    deletingMeeting: MutableState<Boolean>,
    deleteMeetingFailed: MutableState<Boolean>,
) {
    val deleted = onIo { MeetingArchiveWriter.delete(target) }
    // Cleared before branching, so the in-progress state ends whether the delete succeeded or not.
    deletingMeeting.value = false
    // On failure the screen stays open and shows the failure flag.
    if (deleted) onBack() else deleteMeetingFailed.value = true
}
