package dev.elrovel.android

import dev.elrovel.core.archive.MeetingArchive

// Transcript lines share a single content type.
internal class ArchiveLineContentType(
  private val items: List<MeetingArchive.Line>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // An index outside items throws before null is returned.
    items[index]
    return null
  }
}
