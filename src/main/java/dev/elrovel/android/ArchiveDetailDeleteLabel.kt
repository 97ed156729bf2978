/*
 * Composable that renders, inside a row, the archive-delete cancel text from the onboarding copy
 * in the given language.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy

@Composable
private fun RowScope.ArchiveDetailDeleteLabel(language: AppLanguage) { Text(OnboardingCopy.archiveDeleteCancel.get(language)) }
