/*
 * Lays out the online meeting screen as a full-height column: a status bar, a swipeable pager with
 * one page per MeetingPage entry, and page dots. The pager opens at the page saved in the layout,
 * and each page it settles on is written back through onLayout. The split and subtitles pages
 * write a clicked speaker into the shared pendingSpeaker state.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.MeetingLayout
import dev.elrovel.core.MeetingPage
import dev.elrovel.core.SpeakerCalibration
import dev.elrovel.core.SubtitleLine

/**
 * onLayout takes an update function rather than a finished layout, so each caller changes a single
 * field with copy and leaves the other layout fields as they are.
 */
@Composable
private fun OnlineMeetingScreenColumnContent(
    statusText: String,
    isRunning: Boolean,
    lastTrigger: String?,
    onEnd: () -> Unit,
    layout: MeetingLayout,
    onLayout: ((dev.elrovel.core.MeetingLayout) -> dev.elrovel.core.MeetingLayout) -> Unit,
    totalPx: Float,
    calibrationDone: Boolean,
    calibration: SpeakerCalibration,
    cardState: CardState,
    selfSpeaker: String?,
    onRecalibrate: () -> Unit,
    lines: List<SubtitleLine>,
    language: AppLanguage,
    pendingSpeaker: androidx.compose.runtime.MutableState<String?>,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StatusBar(statusText, isRunning, lastTrigger, onEnd)

        // 同步分页存档 ↔ pager 当前页：存档里记着上次的页，pager 重建时跳回去。
        val pagerState = rememberPagerState(initialPage = layout.meetingPage) { MeetingPage.entries.size }
        // Keyed on settledPage, so it runs once a swipe or scroll animation has finished rather
        // than on every frame of a drag. The inequality check skips a write when the saved page
        // already matches; for example, opening at saved page 1 and settling there sends no
        // update.
        LaunchedEffect(pagerState.settledPage) {
            if (pagerState.settledPage != layout.meetingPage) {
                onLayout { it.copy(meetingPage = pagerState.settledPage) }
            }
        }

        // weight(1f) gives the pager all the height left between the status bar and the dots.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
        ) { page ->
            when (MeetingPage.entries[page]) {
                // Pager indexes map to MeetingPage in declaration order, so reordering the enum
                // changes which screen a saved page number opens.
                MeetingPage.SPLIT -> SplitPane(
                    promptFraction = layout.promptFraction,
                    onPromptFractionChange = { f -> onLayout { it.copy(promptFraction = f) } },
                    totalPx = totalPx,
                    calibrationDone = calibrationDone,
                    calibration = calibration,
                    cardState = cardState,
                    selfSpeaker = selfSpeaker,
                    onRecalibrate = onRecalibrate,
                    lines = lines,
                    language = language,
                    onSpeakerClick = { pendingSpeaker.value = it },
                )

                // As on the split page, a speaker click only stores the value in pendingSpeaker
                // and does nothing else here.
                MeetingPage.SUBTITLES -> MergedTranscript(
                    lines = lines,
                    language = language,
                    calibration = calibration,
                    modifier = Modifier.fillMaxSize(),
                    onSpeakerClick = { pendingSpeaker.value = it },
                )

                MeetingPage.CARDS -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The cards page shows the calibration panel instead of prompt cards until
                    // calibrationDone is true.
                    if (!calibrationDone) {
                        CalibrationPanel(calibration, onRecalibrate)
                    } else {
                        PromptCardArea(cardState, selfSpeaker, language)
                    }
                }
            }
        }

        // The dots follow currentPage, which can change while a drag is still in progress, whereas
        // the saved page follows settledPage.
        PageDots(current = pagerState.currentPage, count = MeetingPage.entries.size)
    }
}
