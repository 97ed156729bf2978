/*
 * Row composable showing a fixed confirm label, picked by the zh flag.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ArchiveListConfirmLabel(zh: Boolean) { Text(if (zh) "好" else "OK") }
