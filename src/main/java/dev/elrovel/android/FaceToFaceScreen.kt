package dev.elrovel.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.MeetingLayout
import dev.elrovel.core.SpeakerPalette
import dev.elrovel.core.TranslatedLine

/**
 * Two-sided meeting transcript. The top half is rotated 180° so the phone can
 * lie flat between two speakers facing each other; the bottom half is normal.
 * Each line renders on every half where its text is available — the same
 * SubtitleRow in both.
 */
@Composable
fun FaceToFaceScreen(
    language: AppLanguage,
    peerLanguage: String,
    lines: List<TranslatedLine>,
    draftText: String?,
    statusText: String,
    isRunning: Boolean,
    onSwapSides: () -> Unit,
    onEnd: () -> Unit,
    swapped: Boolean,
    layout: MeetingLayout,
    onLayout: (((MeetingLayout) -> MeetingLayout) -> Unit),
) {
    // Swapping only exchanges which language the rotated half shows. The halves themselves never
    // move.
    val topLang = if (swapped) peerLanguage else language.wire
    val bottomLang = if (swapped) language.wire else peerLanguage

    // Font scale is applied as a local density for the whole screen so every
    // text size follows it.
    val density = LocalDensity.current
    // The step only multiplies the text scale; density.density stays as is, so dp sizes and
    // padding don't change. With a system fontScale of 1.0 and a step scale of 1.2, a 20.sp line
    // draws as 24.sp.
    val scale = MeetingLayout.fontScale(layout.fontStep).toFloat()
    // Pinching changes the layout's font step; the recognizer sits above the
    // BoxWithConstraints.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .fontStepPinch(layout.fontStep) { step -> onLayout { it.copy(fontStep = step) } },
    ) {
    // A square screen counts as portrait.
    val landscape = maxWidth > maxHeight
    // The provider wraps both layouts, so the status bar text follows the pinch scale too.
    CompositionLocalProvider(
        LocalDensity provides Density(density.density, density.fontScale * scale),
    ) {
    if (landscape) {
        Column(Modifier.fillMaxSize()) {
            // Side by side: the left half faces the far end of the phone.
            Row(Modifier.weight(1f)) {
                // In landscape the left half is the rotated one.
                Half(topLang, lines, draftText, Modifier.weight(1f), flipped = true)
                VerticalDivider()
                Half(bottomLang, lines, draftText, Modifier.weight(1f), flipped = false)
            }
            StatusBar(language, statusText, isRunning, onSwapSides, onEnd)
        }
    } else {
        Column(Modifier.fillMaxSize()) {
            // Only the halves are weighted, so the status bar keeps its natural height and the two
            // halves split the rest evenly.
            Box(Modifier.weight(1f)) {
                Column(Modifier.fillMaxSize()) {
                    Half(topLang, lines, draftText, Modifier.weight(1f), flipped = true)
                    // Visual separator.
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.18f)))
                    Half(bottomLang, lines, draftText, Modifier.weight(1f), flipped = false)
                }
            }
            StatusBar(language, statusText, isRunning, onSwapSides, onEnd)
        }
    }
    }
    }
}

/** Row of page indicator dots; the selected one is drawn brighter. */
@Composable
internal fun FaceToFacePageDots(selected: Int, count: Int) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // A count of 0 draws nothing. A selected index outside 0 until count leaves every dot dim.
        repeat(count) { index ->
            Box(
                Modifier
                    .padding(horizontal = 4.dp)
                    .size(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White.copy(alpha = if (index == selected) 0.85f else 0.25f)),
            )
        }
    }
}

/**
 * The bottom strip carrying the End and Swap sides actions and the session
 * status.
 */
@Composable
internal fun StatusBar(
    language: AppLanguage,
    statusText: String,
    isRunning: Boolean,
    onSwapSides: () -> Unit,
    onEnd: () -> Unit,
) {
    // Every language other than ZH gets the English labels.
    val zh = language == AppLanguage.ZH
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onEnd) {
            Text(if (zh) "结束" else "End", color = Color(0xFFD95454), fontSize = 13.sp)
        }
        Spacer(Modifier.width(4.dp))
        TextButton(onClick = onSwapSides) {
            Text(if (zh) "换边" else "Swap sides", fontSize = 13.sp)
        }
        Spacer(Modifier.width(8.dp))
        SessionStatusDot(isRunning)
        Spacer(Modifier.width(6.dp))
        // A single line keeps the bar at a fixed height when the status is long.
        Text(statusText, color = moqiSecondary, fontSize = 13.sp, maxLines = 1)
    }
}

/** Green while the session is running, amber while it isn't. */
@Composable
fun SessionStatusDot(isRunning: Boolean) {
    Box(
        Modifier
            .size(8.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color(if (isRunning) 0xFF73D18C else 0xFFF5C270)),
    )
}

/** Thin vertical line between two side-by-side halves. */
@Composable
internal fun VerticalDivider() {
    Box(
        Modifier
            .fillMaxHeight()
            .width(1.dp)
            .background(Color.White.copy(alpha = 0.18f)),
    )
}

/** One face of the table: a subtitle view scoped to that language. */
@Composable
internal fun Half(
    languageCode: String,
    lines: List<TranslatedLine>,
    draftText: String?,
    modifier: Modifier,
    flipped: Boolean,
) {
    // Recomputed only when the list or the language changes. Lines whose text in this language is
    // null or blank are dropped, so a line not yet translated shows only on the other half.
    val visible = remember(lines, languageCode) {
        lines.filter { !it.textIn(languageCode).isNullOrBlank() }
    }

    val listState = rememberLazyListState()
    // Keep the newest line in view.
    LaunchedEffect(visible.size) {
        if (visible.isNotEmpty()) listState.animateScrollToItem(visible.size - 1)
    }

    Box(
        modifier
            .fillMaxSize()
            .then(if (flipped) Modifier.rotate(180f) else Modifier),
    ) {
        if (visible.isEmpty() && draftText.isNullOrBlank()) {
            EmptyHalf(languageCode)
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // LazyColumn throws on duplicate keys, so line ids must be unique within one half.
                items(visible, key = { it.id }) { line ->
                    SubtitleRow(line, languageCode)
                }
                if (!draftText.isNullOrBlank()) item { Text(draftText, color = moqiSecondary, fontSize = 20.sp) }
            }
        }
    }
}

/** Per-half idle prompt. */
@Composable
private fun EmptyHalf(languageCode: String) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = nativeName(languageCode),
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(14.dp))
        // Codes other than zh and en get only the name, with no prompt.
        emptyPrompt(languageCode)?.let {
            Text(it, color = moqiSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * One line's text. The background is tinted by the speaker who said it, not
 * by the language it's written in.
 */
@Composable
internal fun SubtitleRow(line: TranslatedLine, languageCode: String) {
    // The half in the line's source language shows it bright and semibold. Translations are drawn
    // muted.
    val isOriginal = line.sourceLanguage == languageCode
    val speaker = line.speaker
    // When there is no speaker, or the palette has no colour for it, the row is left untinted.
    val background = SpeakerPalette.backgroundArgb(speaker)?.let { Color(it) }
        ?: Color.Transparent
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Speaker label, when the line has a speaker.
        speaker?.let {
            Text(
                SpeakerPalette.label(it, languageCode),
                color = Color(SpeakerPalette.colorArgb(it)),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            line.textIn(languageCode).orEmpty(),
            color = if (isOriginal) Color(0xFFE8EDF5) else moqiSecondary,
            fontSize = 20.sp,
            fontWeight = if (isOriginal) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** Language name in its own script; other codes are shown upper-cased. */
private fun nativeName(code: String): String = when (code) {
    "zh" -> "中文"
    "en" -> "English"
    else -> code.uppercase()
}

/** Per-language idle prompt, or null when there is none. */
private fun emptyPrompt(code: String): String? = when (code) {
    "zh" -> "把手机平放在两人中间，直接开始说话"
    "en" -> "Lay the phone between you and just start talking"
    else -> null
}
