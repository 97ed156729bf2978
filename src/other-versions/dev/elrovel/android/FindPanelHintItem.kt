/*
 * Shows the localized idle hint as a single lazy-list item in the secondary color. It is inset
 * 16dp at the start and end and 12dp at the top, with no bottom padding.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy

@Composable
internal fun LazyItemScope.FindPanelHintItem(language: AppLanguage) {
    Text(
        findPanelText(language, OnboardingCopy.findIdle),
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
        color = moqiSecondary,
        fontSize = 12.sp
    )
}
