/*
 * Renders a row button label taken from OnboardingCopy.archiveDeleteCancel, resolved for the given
 * language.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy

@Composable
private fun RowScope.DeleteCancelButtonLabel(language: AppLanguage) {
    Text(OnboardingCopy.archiveDeleteCancel.get(language))
}
