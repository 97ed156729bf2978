/*
 * Supplies the delete-confirmation button label, looking up its text for the given language and
 * tinting it with the current theme's error color so it reads as destructive.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy

/** The delete-confirmation button's label, drawn in the error color. */
@Composable
internal fun RowScope.DeleteConfirmLabel(language: AppLanguage) {
    Text(OnboardingCopy.archiveDeleteConfirmAction.get(language), color = MaterialTheme.colorScheme.error)
}
