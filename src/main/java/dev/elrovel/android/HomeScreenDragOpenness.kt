package dev.elrovel.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Follows the pane's drag by snapping the openness progress without animation. */
private suspend fun snapOpennessToDrag(
    openness: Animatable<Float, AnimationVector1D>,
    dx: Float,
    drawerWidthPx: Float,
) = openness.snapTo((dx.coerceAtMost(0f) / drawerWidthPx + 1f).coerceIn(0f, 1f))
