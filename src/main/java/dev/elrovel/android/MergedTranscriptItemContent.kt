/*
 * Builds the content of one row in a lazy transcript list, looking the line up by index in a
 * shared item list. The row's tap handling, label and label colour all follow from the line's
 * speaker and from whether the calibration counts that speaker as remote. The app language picks
 * the label wording.
 */
package dev.elrovel.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.SpeakerCalibration
import dev.elrovel.core.SpeakerPalette
import dev.elrovel.core.SubtitleLine

/**
 * Renders one merged transcript line: a speaker label coloured by speaker, the source text,
 * and the translation when it isn't blank. Lines with a known speaker report that speaker
 * when tapped.
 */
private class MergedTranscriptItemContent(
    private val items: List<Any>,
    private val onTapSpeaker: (String) -> Unit,
    private val calibration: SpeakerCalibration,
    private val language: AppLanguage,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a SubtitleLine, because any other type makes this cast
        // throw.
        val line = items[index] as SubtitleLine
        val base = Modifier.fillMaxWidth()
        val speaker = line.speaker
        // A null speaker leaves the row non-clickable, so onTapSpeaker only ever receives a
        // non-null speaker.
        val tap = speaker?.let { spk -> base.clickable { onTapSpeaker(spk) } } ?: base
        Column(
            modifier = tap,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val remote = calibration.isRemote(line.speaker)
            val label =
                when (remote) {
                    // Any language other than ZH gets the English wording.
                    true -> if (language == AppLanguage.ZH) "对方" else "Them"
                    false -> if (language == AppLanguage.ZH) "我" else "Me"
                    null -> "—"
                }
            Text(
                text = label,
                color = line.speaker?.let { Color(SpeakerPalette.colorArgb(it)) } ?: moqiSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(text = line.text, fontSize = 16.sp)
            // A null, empty or whitespace-only translation becomes null here, so no third line is
            // drawn.
            val translation = line.translation?.takeIf { it.isNotBlank() }
            if (translation != null) {
                Text(text = translation, color = moqiSecondary, fontSize = 14.sp)
            }
        }
    }
}
