/*
 * Draws the online meeting screen in Jetpack Compose: a status bar on top, then a split pane whose
 * upper part shows either the speaker-calibration panel or the prompt card, and whose lower part
 * is the scrolling merged transcript. OnlineMeetingScreen holds only the pending-speaker dialog
 * state. Layout choices (font step and split fraction) come in as a MeetingLayout and go back out
 * through onLayout as copy transforms that each change one field. Tapping a transcript line sets
 * the pending speaker, and the alert then assigns that speaker as self or clears the existing
 * assignment through the caller's callbacks. The split fraction lives in local state during a drag
 * and is handed back when the drag ends.
 */
package dev.elrovel.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.MeetingLayout
import dev.elrovel.core.SpeakerCalibration
import dev.elrovel.core.SpeakerPalette
import dev.elrovel.core.SubtitleLine

/**
 * The online meeting: a status bar, the prompt-card area and the merged transcript,
 * plus a dialog that assigns (or clears) the local speaker from a tapped line.
 */
@Composable
fun OnlineMeetingScreen(
    language: AppLanguage, lines: List<SubtitleLine>,
    calibration: SpeakerCalibration, calibrated: Boolean,
    cardState: CardState,
    /** The user's local speaker id, if one is assigned. */
    selfSpeaker: String?,
    statusText: String, connected: Boolean, statusTitle: String?,
    onAssignSelf: (speaker: String) -> Unit, onClearSelf: () -> Unit,
    onRecalibrate: () -> Unit,
    onEnd: () -> Unit, layout: MeetingLayout, onLayout: ((MeetingLayout) -> MeetingLayout) -> Unit,
) {
    // A tap on a merged-transcript line opens the speaker alert.
    var pendingSpeaker by remember { mutableStateOf<String?>(null) }
    // Captured outside the provider below, so this is the real screen density, not the font-scaled
    // one.
    val density = LocalDensity.current
    // The font step is turned into a multiplier that is applied on top of the system font scale at
    // the provider below.
    val fontScale = MeetingLayout.fontScale(layout.fontStep).toFloat()
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            // Pinch to resize the live text.
            .fontStepPinch(layout.fontStep) { newStep -> onLayout { it.copy(fontStep = newStep) } },
    ) {
        // The full screen height in pixels, status bar included; SplitPane turns vertical drag
        // distances into fraction changes against this value.
        val totalPx = with(density) { maxHeight.toPx() }
        // Scale only the text by the chosen font step.
        CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * fontScale)) {
            // Inside the provider only sp sizes change. For example, a system font scale of 1.2
            // and a step multiplier of 1.25 give 1.5, so 16.sp text is drawn as large as 24.dp,
            // while dp paddings and the 22.dp divider keep their size.
            Column(Modifier.fillMaxSize()) {
                // statusText is passed as the bar's title and statusTitle as its optional trailing
                // status text.
                StatusBar(statusText, connected, statusTitle, onEnd)
                // A tap in the transcript only records pendingSpeaker here; the caller's
                // onAssignSelf runs later, from the dialog's confirm button.
                SplitPane(
                    fractionValue = layout.promptFraction.toFloat(),
                    onFractionChange = { frac -> onLayout { it.copy(promptFraction = frac.toDouble()) } },
                    totalPx = totalPx,
                    calibrated = calibrated,
                    calibration = calibration,
                    cardState = cardState,
                    selfSpeaker = selfSpeaker,
                    onRecalibrate = onRecalibrate,
                    lines = lines,
                    language = language,
                    onAssignSelf = { pendingSpeaker = it },
                )
            }
        }
    }

    // The dialog exists while pendingSpeaker is non-null, and every button and dismissal sets it
    // back to null, which closes the dialog.
    pendingSpeaker?.let { speaker ->
        // Confirming assigns the speaker as the local voice; an existing assignment can be cleared here.
        val selfAssigned = calibration.isRemote(speaker) == false
        // Only a result equal to false counts as self, so any other isRemote result shows the
        // assign text and button instead of the clear ones.
        AlertDialog(
            onDismissRequest = { pendingSpeaker = null },
            title = {
                Text(SpeakerPalette.label(speaker, language.wire))
            },
            text = {
                Text(
                    if (selfAssigned)
                        "撤销之后这个编号会被排除，不再被自动标定选中。\n在你重新指定「我」之前，提示卡会暂停 —— 它不猜。"
                    else
                        "提示卡只在对方说完时才出。定成「我」之后，其余编号一律算对方。",
                    fontSize = 13.sp,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    if (selfAssigned) onClearSelf() else onAssignSelf(speaker)
                    pendingSpeaker = null
                }) { Text(if (selfAssigned) "撤销「我」" else "这是我") }
            },
            dismissButton = { TextButton(onClick = { pendingSpeaker = null }) { Text("取消") } },
        )
    }
}

/**
 * One row holding the end button, the connection dot, the status title and, at the right edge, an
 * optional status badge.
 */
@Composable
private fun StatusBar(title: String, connected: Boolean, status: String?, onEnd: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ending calls onEnd straight away, with no confirmation step.
        TextButton(onClick = onEnd) { Text("结束") }
        Spacer(Modifier.width(8.dp))
        // Connection indicator.
        SessionStatusDot(connected)
        Spacer(Modifier.width(6.dp))
        Text(
            title, color = moqiSecondary, fontSize = 12.sp,
            maxLines = 1,
        )
        // The weighted spacer takes the free width, which pushes the optional status text to the
        // right edge.
        Spacer(Modifier.weight(1f))
        // Only the fired badge, in either language, gets the green accent; any other text uses the
        // secondary colour.
        status?.let {
            // The fired badge gets its own accent colour.
            Text(
                it, color = if (AppLanguage.entries.any { l -> it == TriggerBadge.fired(l) }) Color(0xFF73D18C) else moqiSecondary,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shown in place of the prompt cards until calibration is reported done. It shows the current self
 * speaker when one is set, or otherwise instructions to speak alone.
 */
@Composable
private fun CalibrationPanel(calibration: SpeakerCalibration, onRecalibrate: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("先标定说话人", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(14.dp))
        val self = calibration.selfSpeaker
        Text(
            if (self != null) "已标定：说话人 $self = 我"
            else "现在开始，只由你一个人说话。\n" +
                "说一两句就行（像「哈喽，测试一下」这种），我听够了会自动完成。",
            color = moqiSecondary,
            fontSize = 14.sp,
        )
        // The recalibrate button appears only while calibration has no self speaker.
        if (self == null) {
            Spacer(Modifier.height(16.dp))
            TextButton(onClick = onRecalibrate) { Text("重新标定") }
        }
    }
}

/**
 * Renders the upper pane for each CardState: bullet points and key sentences for a ready card, and
 * a centred notice for every other state. The column scrolls vertically so that long cards stay
 * readable.
 */
@Composable
private fun PromptCardArea(cardState: CardState, selfSpeaker: String?, language: AppLanguage) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        when (cardState) {
            is CardState.Ready -> {
                cardState.card.points.forEach { point ->
                    Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.Top) {
                        Text("•", color = Color(0xFF6B62EA), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        Text(point, fontSize = 18.sp)
                    }
                }
                // The divider and the key-sentence block appear only when the card has key
                // sentences; a gloss is shown only when it is not blank.
                if (cardState.card.keySentences.isNotEmpty()) {
                    HorizontalDivider(Modifier.padding(vertical = 6.dp), color = Color(0xFF3D404A))
                    cardState.card.keySentences.forEach { sentence ->
                        Text(sentence.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        if (sentence.gloss.isNotBlank()) Text(sentence.gloss, color = moqiSecondary, fontSize = 13.sp)
                    }
                }
            }
            // Failure and waiting states each render as a notice.
            is CardState.Unavailable -> Notice(cardState.reason, Color(0xFFF5C270))
            is CardState.Failed -> Notice("${cardState.text}\n[${cardState.code}]", Color(0xFFF5C270))
            // The waiting text is looked up in the shared copy by language, while the idle texts
            // below choose between two inline strings.
            CardState.Waiting -> Notice(MoqiMobileCopy.generatingCard[language], moqiSecondary)
            // Idle stacks a waiting notice and, once a self speaker exists, a hint that names that
            // speaker's label and says how to correct it by tapping a line.
            CardState.Idle -> Column {
                // No demo card; waiting is the honest state.
                Notice(
                    if (language == AppLanguage.ZH) "等对方说完一句话" else "Waiting for the other side to finish",
                    moqiSecondary,
                )
                // Explain how to fix a wrong local speaker, once one exists.
                if (selfSpeaker != null) {
                    Spacer(Modifier.height(10.dp))
                    Notice(
                        if (language == AppLanguage.ZH)
                            "现在把「${SpeakerPalette.label(selfSpeaker, "zh")}」当成你。\n如果对方的话被标成了「我」，点下面字幕里的那一行改过来；改完之后对方再说一句就会出卡。"
                        else "Currently treating \u201c${SpeakerPalette.label(selfSpeaker, "en")}\u201d as you.\nIf the other side's lines are labelled \u201cMe\u201d, tap one of them below to fix it; the next thing they say will produce a card.",
                        moqiTertiary,
                    )
                }
            }
        }
    }
}

/**
 * Centred single-colour text used for every non-card state of the prompt area.
 */
@Composable
private fun Notice(text: String, color: Color) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = color, fontSize = 13.sp)
    }
}

/**
 * Public so that UI tests can find the divider handle through its test tag.
 */
const val SPLIT_DIVIDER_TAG = "moqi.split.divider"

/**
 * Lists the transcript lines under speaker labels. The list follows new lines as they arrive, and
 * a tap on a line passes that line's speaker up to open the assignment dialog.
 */
@Composable
private fun MergedTranscript(
    lines: List<SubtitleLine>, language: AppLanguage, calibration: SpeakerCalibration,
    modifier: Modifier, onAssignSelf: (speaker: String) -> Unit,
) {
    val listState = rememberLazyListState()
    // Keyed on the line count, so the effect runs again when lines are added or removed, but not
    // when lines change text at the same count.
    LaunchedEffect(lines.size) {
        // Keep the newest line in view.
        if (lines.isNotEmpty()) {
            // The empty check matters because lastIndex is -1 for an empty list.
            listState.animateScrollToItem(lines.lastIndex)
        }
    }
    LazyColumn(
        modifier = modifier
            .padding(14.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(lines) { line ->
            // Tapping a line offers to assign (or clear) its speaker as the local one.
            val isSelf = calibration.isRemote(line.speaker) == false
            // Lines without a speaker are still drawn, but tapping them does nothing.
            Column(Modifier.fillMaxWidth().clickable { line.speaker?.let(onAssignSelf) }) {
                // Self lines read "Me" or its Chinese form; others get the palette label, and a
                // null speaker falls back to the empty string.
                Text(
                    if (isSelf) (if (language == AppLanguage.ZH) "我" else "Me")
                    else SpeakerPalette.label(line.speaker.orEmpty(), language.wire),
                    color = moqiSecondary, fontSize = 12.sp,
                )
                Text(line.text, fontSize = 16.sp)
            }
        }
    }
}

/**
 * Prompt area above, merged transcript below, split by a draggable divider.
 * The fraction is persisted through [onFractionChange] when a drag ends.
 */
@Composable
private fun SplitPane(
    fractionValue: Float,
    onFractionChange: (Float) -> Unit,
    totalPx: Float,
    calibrated: Boolean,
    calibration: SpeakerCalibration,
    cardState: CardState,
    selfSpeaker: String?,
    onRecalibrate: () -> Unit,
    lines: List<SubtitleLine>,
    language: AppLanguage,
    onAssignSelf: (speaker: String) -> Unit,
) {
    // Local copy so the drag itself stays smooth; the value is persisted when the gesture ends.
    var fractionState = remember(fractionValue) { mutableStateOf(fractionValue) }
    // The gesture handler restarts only with a new fractionState, so it could hold an older
    // onFractionChange; reading through this updated state calls the latest one instead.
    val persist = rememberUpdatedState(onFractionChange)
    // Both panes share the height left after the 22.dp handle. For example, a fraction of 0.4
    // gives the prompt area 0.4 of that height and the transcript the other 0.6.
    Column(Modifier.fillMaxSize()) {
        // Compose rejects weights that are not positive, so the fraction must stay strictly
        // between 0 and 1 for both panes to lay out.
        Box(Modifier.fillMaxWidth().weight(fractionState.value)) {
            if (!calibrated) {
                CalibrationPanel(calibration, onRecalibrate)
            } else {
                PromptCardArea(cardState, selfSpeaker, language)
            }
        }
        // The handle: a taller hit area than the hairline it draws, so it is
        // grabbable. Dragging resizes; tapping does nothing.
        Box(
            Modifier.fillMaxWidth().height(22.dp).testTag(SPLIT_DIVIDER_TAG)
                // Keyed on fractionState: a persisted fraction brings a new state object, and the
                // handler must drag that one, the one the weights read.
                .pointerInput(fractionState) {
                    // drag.y is the vertical movement since the last event, in pixels.
                    // MeetingLayout.dragged combines it with the current fraction and totalPx, and
                    // each result is written to the local state, so both weights update while the
                    // finger moves.
                    detectDragGestures(
                        onDrag = { change, drag ->
                            fractionState.value = MeetingLayout.dragged(fractionState.value.toDouble(), drag.y.toDouble(), totalPx.toDouble()).toFloat()
                        },
                        onDragEnd = { persist.value(fractionState.value) },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // A 1.dp hairline across the full width with a small rounded grip centred on it, both
            // inside the taller touch area.
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.18f)))
            Box(
                Modifier.width(36.dp).height(4.dp).clip(RoundedCornerShape(2.dp))
                    .background(Color.White.copy(alpha = 0.35f)),
            )
        }
        // The transcript takes the remaining weight, so the two panes always add up to the same
        // split height.
        MergedTranscript(
            lines = lines, language = language, calibration = calibration,
            modifier = Modifier.fillMaxWidth().weight(1f - fractionState.value),
            onAssignSelf = onAssignSelf,
        )
    }
}

/**
 * A centred row of pageCount small dots, with the dot at index page drawn brighter.
 */
@Composable
private fun PageDots(page: Int, pageCount: Int) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,
    ) {
        // If page is outside 0 until pageCount, no dot is highlighted; if pageCount is 0, the row
        // is empty.
        repeat(pageCount) { i ->
            Box(
                Modifier
                    .padding(horizontal = 4.dp)
                    .size(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White.copy(alpha = if (i == page) 0.85f else 0.25f)),
            )
        }
    }
}
