/*
 * Renders the archive-delete label inside a row, using the text that the shared copy table gives
 * for the chosen language.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy

@Composable
private fun RowScope.ArchiveDeleteLabel(language: AppLanguage) {
    // Uses the color scheme's error color, which the rename label does not set.
    Text(
        OnboardingCopy.archiveDelete.get(language),
        color = MaterialTheme.colorScheme.error,
    )
}
