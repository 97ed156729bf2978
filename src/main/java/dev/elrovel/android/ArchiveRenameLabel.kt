/*
 * Renders the archive-rename label as plain row text, using the copy table's string for the given
 * language.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy

@Composable
private fun RowScope.ArchiveRenameLabel(language: AppLanguage) {
    Text(OnboardingCopy.archiveRename.get(language))
}
