/*
 * Draws the lazy-list item holding the transcript header and a copy button for a meeting archive.
 * Whether the archive has lines sets both the background shape and the row's bottom padding, so
 * this item must match the items drawn below it. Copying puts the caller-supplied text on the
 * clipboard, not the archive lines themselves.
 */
package dev.elrovel.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy
import dev.elrovel.core.archive.MeetingArchive

/**
 * The transcript heading row with a "Copy all" action, preceded by a [HorizontalDivider].
 * When the archive has no lines this row closes the card with [TranscriptCardBottom];
 * otherwise it stays rectangular so the rows below continue the card.
 */
@Composable
internal fun LazyItemScope.TranscriptCardItem(
    archive: MeetingArchive,
    language: AppLanguage,
    clipboard: ClipboardManager,
    text: String,
    zh: Boolean,
) {
    // The emptiness check is repeated for the row's bottom padding below; both must change
    // together so the card's closing edge and spacing agree.
    val bottom = if (archive.lines.isEmpty()) {
        TranscriptCardBottom
    } else {
        RectangleShape
    }
    // Background comes before padding, so the shape fills the full width, including the 14.dp side
    // insets.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(transcriptCardColor(), bottom)
            .padding(horizontal = 14.dp),
    ) {
        HorizontalDivider()
        // Bottom padding is 14.dp when this row closes the card, and 4.dp when transcript rows
        // follow.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = if (archive.lines.isEmpty()) 14.dp else 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the header the remaining width, pushing the button to the row's
            // end; heading semantics lets accessibility services jump to it.
            Text(
                OnboardingCopy.summaryTranscriptHeader.get(language),
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
            )
            OutlinedButton(
                onClick = { clipboard.setText(AnnotatedString(text)) },
                modifier = Modifier.testTag("moqi.archive.copyall"),
            ) {
                // The label receives only the zh flag, not language, so callers must keep the two
                // consistent.
                CopyAllLabel(zh)
            }
        }
    }
}
