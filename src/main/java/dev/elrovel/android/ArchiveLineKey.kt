package dev.elrovel.android

import dev.elrovel.core.archive.MeetingArchive

/**
 * Item key of the transcript list: forwards index and line to the given key function.
 */
internal class ArchiveLineKey(
  private val key: (Int, MeetingArchive.Line) -> Any,
  private val items: List<MeetingArchive.Line>,
) : (Int) -> Any {
  /**
   * An index outside items throws instead of producing a key.
   */
  override fun invoke(index: Int): Any = key(index, items[index])
}
