package dev.elrovel.android

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Two-finger pinch that maps the accumulated zoom onto a font step, starting from the step
 * current when the gesture began. Reports each new step through [onStep] and consumes the
 * pointer changes while two or more fingers are down.
 */
@Composable
fun Modifier.fontStepPinch(step: Int, onStep: (Int) -> Unit): Modifier {
    // State keeps the never-restarted pointerInput(Unit) block seeing the latest step and
    // callback.
    val current = androidx.compose.runtime.rememberUpdatedState(step)
    val latestOnStep = androidx.compose.runtime.rememberUpdatedState(onStep)
    return this.pointerInput(Unit) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            // Base is fixed per gesture; zoom accumulates against it.
            val base = current.value
            var zoom = 1f
            while (true) {
                val event = awaitPointerEvent()
                val pressed = event.changes.count { it.pressed }
                if (pressed >= 2) {
                    val pinch = event.calculateZoom()
                    // Skip zero, NaN or infinite factors; one would poison the running product.
                    if (pinch > 0f && !pinch.isInfinite() && !pinch.isNaN()) zoom *= pinch
                    val next = dev.elrovel.core.MeetingLayout.fontStepFrom(zoom.toDouble(), base)
                    if (next != current.value) latestOnStep.value(next)
                    event.changes.forEach { it.consume() }
                }
                // Only lifting every finger ends the gesture; one finger keeps the zoom.
                if (event.changes.none { it.pressed }) break
            }
        }
    }
}
