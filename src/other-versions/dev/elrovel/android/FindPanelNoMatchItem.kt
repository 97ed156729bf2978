/*
 * Shows the localized no-match message as a lazy-list item, filling it with the query under the
 * "query" key.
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
internal fun LazyItemScope.FindPanelNoMatchItem(query: String, language: AppLanguage) {
    // The query is trimmed before it is filled in, so "  tea " appears as "tea".
    Text(
        OnboardingCopy.fill(
            findPanelText(language, OnboardingCopy.findNoMatch),
            mapOf("query" to query.trim())
        ),
        modifier = Modifier.padding(16.dp),
        color = moqiSecondary,
        fontSize = 14.sp
    )
}
