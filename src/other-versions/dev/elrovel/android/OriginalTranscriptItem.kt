/*
 * Wraps the original-transcript content in a full-width rounded surface. It passes the language
 * and the shared confirm and busy state straight through to OriginalTranscriptItemContent. These
 * are MutableState holders, so a change made inside that content is also seen by whoever owns
 * them.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import dev.elrovel.core.AppLanguage

/** The original-transcript card shown as a list item in the editor. */
@Composable
private fun OriginalTranscriptItem(
    language: AppLanguage,
    confirmRestore: MutableState<Boolean>,
    confirmDiscard: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // The 8 dp bottom padding spaces the card from the next list item, and the test tag lets UI
    // tests find it.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).testTag("moqi.archive.transcript.edit.original"),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) { OriginalTranscriptItemContent(language, confirmRestore, confirmDiscard, busy) }
}
