/*
 * Serves as the content lambda of a BoxWithConstraints. On each composition it turns the box's
 * maximum height into pixels and renders OnlineMeetingMainContent. Every constructor argument
 * except density and fontScale is passed through to that content unchanged, along with the pixel
 * height. The content runs under a replacement LocalDensity whose font scale is the incoming one
 * multiplied by fontScale, so sp text grows or shrinks while dp sizes stay the same.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.MeetingLayout
import dev.elrovel.core.SpeakerCalibration
import dev.elrovel.core.SubtitleLine

internal class OnlineMeetingBoxContent(
    private val density: Density,
    private val fontScale: Float,
    private val statusText: String,
    private val isRunning: Boolean,
    private val lastTrigger: String,
    private val onEnd: () -> Unit,
    private val layout: MeetingLayout,
    private val onLayout: ((MeetingLayout) -> MeetingLayout) -> Unit,
    private val calibrationDone: Boolean,
    private val calibration: SpeakerCalibration,
    private val cardState: CardState,
    private val selfSpeaker: String?,
    private val onRecalibrate: () -> Unit,
    private val lines: List<SubtitleLine>,
    private val language: AppLanguage,
    private val pendingSpeaker: MutableState<String?>,
) : @Composable BoxWithConstraintsScope.() -> Unit {
    @Composable
    override fun invoke(receiver: BoxWithConstraintsScope) {
        // Dp to px uses only the density factor, so scaling the font below does not change this
        // value; e.g. 600.dp at density 2.75 gives 1650f.
        val maxHeightPx = with(density) { receiver.maxHeight.toPx() }
        // Only the font scale is multiplied, e.g. 1.15 times 1.2 gives 1.38, so text sizes change
        // while the density factor stays as given.
        CompositionLocalProvider(
            LocalDensity provides Density(density.density, density.fontScale * fontScale),
            content = OnlineMeetingMainContent(
            statusText,
            isRunning,
            lastTrigger,
            onEnd,
            layout,
            onLayout,
            maxHeightPx,
            calibrationDone,
            calibration,
            cardState,
            selfSpeaker,
            onRecalibrate,
            lines,
            language,
            pendingSpeaker,
        ),
        )
    }
}
