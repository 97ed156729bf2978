package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy

/** The "Delete" label of an archive row action, in the error colour. */
internal class DeleteLabel(private val language: AppLanguage) : @Composable RowScope.() -> Unit {
    /**
     * The RowScope receiver arrives as the first parameter and is not used.
     */
    @Composable
    override fun invoke(scope: RowScope) {
        // The text is looked up for the given language on each recomposition.
        Text(OnboardingCopy.archiveDelete.get(language), color = MaterialTheme.colorScheme.error)
    }
}
