/*
 * Renders the transcript editor's cancel label from OnboardingCopy in the given language.
 */
package dev.elrovel.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy

@Composable
private fun EditCancelLabel(language: AppLanguage) {
    Text(OnboardingCopy.transcriptEditCancel.get(language))
}
