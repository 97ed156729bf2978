/*
 * Holds one transcript line's editable text and a deleted flag as Compose state, starting from the
 * archived line's text.
 */
package dev.elrovel.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import dev.elrovel.core.archive.MeetingArchive

internal class TranscriptDraftRow(val line: MeetingArchive.Line) {
    var text by mutableStateOf(line.text)
    var deleted by mutableStateOf(false)
}
