/*
 * Draws the speaker button's label as one of two fixed strings chosen by isSelf. When isSelf is
 * true the label is red, matching the theme's error color; otherwise it uses Text's default color.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class OnlineMeetingSpeakerLabel(
    private val isSelf: Boolean,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(receiver: RowScope) {
        Text(
            if (isSelf) "\u8fd9\u4e2a\u8bf4\u8bdd\u4eba\u4e0d\u662f\u6211" else "\u8fd9\u4e2a\u8bf4\u8bdd\u4eba\u662f\u6211",
            color = if (isSelf) Color(0xFFD95454) else Color.Unspecified,
        )
    }
}
