/*
 * Renders a row button label, choosing one of two fixed strings by zh.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ConfirmButtonLabel(zh: Boolean) {
    Text(if (zh) "\u597d" else "OK")
}
