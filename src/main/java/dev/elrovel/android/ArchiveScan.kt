package dev.elrovel.android

import dev.elrovel.core.archive.MeetingArchiveIndex
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scans the archive root; a missing root yields an empty result.
 */
internal suspend fun scanArchiveRoot(root: File): MeetingArchiveIndex.ScanResult =
  withContext(Dispatchers.IO) {
    // A missing root gives no entries, a zero count and false without scanning.
    if (!root.exists()) {
      MeetingArchiveIndex.ScanResult(emptyList(), 0, false)
    } else {
      MeetingArchiveIndex.scan(root)
    }
  }
