/*
 * Draws one transcript line as a full-width text row of the archive card. The row text is
 * formatted by the archive text helper, using the meeting start time and the zh flag.
 */
package dev.elrovel.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingArchiveText

/**
 * One transcript row; the last row closes the card with the rounded bottom
 * shape and a larger bottom padding.
 */
@Composable
internal fun LazyItemScope.ArchiveLineItem(
  items: List<MeetingArchive.Line>,
  archive: MeetingArchive,
  zh: Boolean,
  index: Int,
) {
  val line = items[index]
  // Last is judged against archive.lines, not items, so the closing shape appears only when index
  // equals the archive's own last index.
  val last = index == archive.lines.lastIndex
  // The row text helper takes a list, so the line is wrapped alone.
  val single = listOf(line)
  Text(
    text = MeetingArchiveText.rowsText(single, archive.startedAtEpochMs, zh),
    modifier =
      Modifier
        .fillMaxWidth()
        .background(transcriptCardColor(), if (last) TranscriptCardBottom else RectangleShape)
        .padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = if (last) 14.dp else 4.dp),
    fontSize = 14.sp,
  )
}
