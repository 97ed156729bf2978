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
 * Follows the first pointer of a gesture. Once its horizontal travel passes
 * the touch slop and outweighs the vertical travel, the drag drives the
 * drawer openness; on release the accumulated offset goes to the drawer's swipe.
 */
suspend fun AwaitPointerEventScope.homeScreenDrawerSwipe(
    coroutineScope: CoroutineScope,
    density: Density,
    openness: Animatable<Float, AnimationVector1D>,
    drawerWidthPx: Float,
    drawer: MutableState<MobileDrawer>,
) {
    // The Initial pass lets this handler see events before the child content does.
    // requireUnconsumed = false lets it start even when a child already took the down.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // The drag moves the drawer on from where it stands, open or closed.
    val startOpenness = openness.value
    var totalX = 0f
    var totalY = 0f
    var handled = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // The gesture ends when the first pointer leaves the event or lifts. Other pointers are
        // ignored.
        val tracked = event.changes.find { it.id == down.id } ?: break
        if (!tracked.pressed) break
        val delta = tracked.positionChange()
        totalX += delta.x
        totalY += delta.y
        // Latches once, for example totalX 20 and totalY 5 with a slop of 8. Drags that are mostly
        // vertical never latch, so children keep them.
        if (
            !handled &&
            abs(totalX) > viewConfiguration.touchSlop &&
            abs(totalX) > abs(totalY)
        ) {
            handled = true
        }
        if (handled) {
            // Once latched, every change is consumed so children no longer act on the drag.
            tracked.consume()
            coroutineScope.launch {
                // Openness moves by the travel as a fraction of the drawer width, kept within 0..1.
                // For example, 150 px on a 300 px drawer from closed gives 0.5, and -150 px from
                // open also gives 0.5.
                openness.snapTo((startOpenness + totalX / drawerWidthPx).coerceIn(0f, 1f))
            }
        }
    }
    if (handled) {
        animateDrawer(
            coroutineScope,
            drawer,
            openness,
            drawer.value.swipe(
                with(density) { totalX.toDp() },
                with(density) { totalY.toDp() },
            ),
        )
    }
}
