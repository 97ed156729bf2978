package dev.elrovel.android

import dev.elrovel.core.FindMeeting
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scans the meeting files under [root] into [FindMeeting] rows on Dispatchers.IO,
 * off the main thread.
 */
internal suspend fun scanMeetingsIn(root: File): List<FindMeeting> =
    withContext(Dispatchers.IO) { scanFiles(root) }
