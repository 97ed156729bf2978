/*
 * Suspending wrapper that hands the original-transcript check for a file to the archive writer.
 */
package dev.elrovel.android

import dev.elrovel.core.archive.MeetingArchiveWriter
import java.io.File

private suspend fun hasOriginalTranscript(file: File): Boolean =
    MeetingArchiveWriter.hasOriginalTranscript(file)
