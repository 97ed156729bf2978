package dev.elrovel.android

import androidx.compose.runtime.MutableState
import dev.elrovel.core.archive.MeetingArchiveIndex
import dev.elrovel.core.archive.SummaryVersions

/**
 * Row tap: clears the open summary version, then opens the entry.
 */
internal class ArchiveOpenAction(
  private val entry: MeetingArchiveIndex.Entry,
  private val openVersion: MutableState<SummaryVersions.Version?>,
  private val open: MutableState<MeetingArchiveIndex.Entry?>,
) : () -> Unit {
  override fun invoke() {
    // The version is cleared first, so the opened entry does not inherit the previous meeting's
    // selected version.
    openVersion.value = null
    open.value = entry
  }
}
