package dev.elrovel.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Density
import dev.elrovel.core.MobileDrawer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Tracks a horizontal edge-swipe to reveal the drawer. Awaiting the first down on the
 * Initial pass means we see it before inner scroll areas take the gesture, so a
 * vertical scroll (or a swipe that doesn't start at the screen's left edge) bails out.
 * Once a horizontal drag starts at the edge it follows the finger (snapping with no
 * animation), then the drawer settles on release by the drawer's edge-swipe decision.
 */
internal suspend fun AwaitPointerEventScope.detectEdgeSwipe(
    density: Density,
    drawerWidthPx: Float,
    coroutineScope: CoroutineScope,
    openness: Animatable<Float, AnimationVector1D>,
    drawer: MutableState<MobileDrawer>,
) {
    // requireUnconsumed = false still takes the down when a child already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val startDp = with(density) { down.position.x.toDp() }.value.toDouble()
    // Only a swipe that starts within 24dp of the left screen edge opens the drawer.
    if (startDp <= 24.0) {
        var dx = 0f
        var dy = 0f
        var leftward = false
        while (true) {
            // Reading moves on the Initial pass lets consume() below claim the drag before inner
            // scroll areas see it.
            val change = awaitPointerEvent(PointerEventPass.Initial)
                .changes
                .firstOrNull { it.id == down.id }
            if (change == null || !change.pressed) break
            val delta = change.positionChange()
            dx += delta.x
            dy += delta.y
            if (!leftward) {
                // An exact diagonal past the slop counts as vertical; once leftward is set, the
                // axis is never re-checked.
                if (abs(dy) > viewConfiguration.touchSlop && abs(dy) >= abs(dx)) {
                    return // vertical scroll — leave it to the scroll area
                }
                if (abs(dx) > viewConfiguration.touchSlop && abs(dx) > abs(dy)) leftward = true
            }
            if (leftward) {
                change.consume()
                // E.g. dx 200px on an 800px drawer gives 0.25; dragging back past the start clamps
                // to 0.
                val progress = (dx / drawerWidthPx).coerceIn(0f, 1f)
                // snapTo suspends, which this restricted pointer scope can't call directly, so it
                // runs in the outer scope.
                coroutineScope.launch {
                    openness.snapTo(progress)
                }
            }
        }
        // Settles on lift or lost pointer; the vertical return above skips this.
        if (leftward) {
            animateDrawer(
                coroutineScope,
                drawer,
                openness,
                drawer.value.edgeSwipe(startDp, with(density) { dx.toDp() }.value, with(density) { dy.toDp() }.value),
            )
        }
    }
}
