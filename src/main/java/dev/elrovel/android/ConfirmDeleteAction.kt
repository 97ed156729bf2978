/*
 * A click handler that marks its archive entry as awaiting delete confirmation by storing it in
 * shared state.
 */
package dev.elrovel.android

import androidx.compose.runtime.MutableState

import dev.elrovel.core.archive.MeetingArchiveIndex

internal class ConfirmDeleteAction(
    private val entry: MeetingArchiveIndex.Entry,
    private val confirmDelete: MutableState<MeetingArchiveIndex.Entry?>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = entry
    }
}
