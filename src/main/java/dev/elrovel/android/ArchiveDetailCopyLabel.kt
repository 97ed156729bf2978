/*
 * Renders the copy-all button's text inside a row, choosing Chinese or English wording from one
 * boolean flag.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the copy-all button.
 */
private class ArchiveDetailCopyLabel(
    private val zh: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = if (zh) {
                "复制全部"
            } else {
                "Copy all"
            },
        )
    }
}
