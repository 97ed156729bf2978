package dev.elrovel.android

import dev.elrovel.core.archive.MeetingArchiveIndex
import dev.elrovel.core.archive.SummaryVersions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Summary versions of each wanted meeting, keyed by folder path.
internal suspend fun summarizeArchiveVersions(
  wanted: List<MeetingArchiveIndex.Entry>,
): Map<String, List<SummaryVersions.Version>> =
  withContext(Dispatchers.IO) {
    // Folders are read on IO; if two entries share a path, the later one's versions win.
    wanted.associate { it.folder.absolutePath to SummaryVersions.list(it.folder) }
  }
