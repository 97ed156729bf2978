/*
 * Draws the filled share icon, and the zh flag picks the content description that accessibility
 * services read.
 */
package dev.elrovel.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun ShareIcon(zh: Boolean) {
    Icon(
        Icons.Filled.Share,
        contentDescription = if (zh) "\u5206\u4eab" else "Share",
    )
}
