package dev.elrovel.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.jvm.internal.Ref

/** Follows the pane's drag by snapping the openness progress without animation. */
private suspend fun snapOpennessToDrag(
    openness: Animatable<Float, AnimationVector1D>,
    dx: Ref.FloatRef,
    drawerWidthPx: Float,
) = openness.snapTo((dx.element.coerceAtMost(0f) / drawerWidthPx + 1f).coerceIn(0f, 1f))
