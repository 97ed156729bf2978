/*
 * Renders the heading row for one group of find results. isGoTo picks either the go-to label or
 * the meetings label, and the label is localized and uppercased. Once results are no longer idle,
 * the group's row count appears at the trailing edge.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.FindResults
import dev.elrovel.core.OnboardingCopy

@Composable
internal fun LazyItemScope.FindPanelGroupHeaderItem(
    isGoTo: Boolean,
    results: FindResults,
    groupRows: List<FindRow>,
    language: AppLanguage
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The label takes weight 1f, so it fills the row and pushes the count to the end. It is
        // marked as a semantic heading so accessibility services can jump between groups.
        Text(
            findPanelText(
                language,
                if (isGoTo) OnboardingCopy.findGroupGoTo else OnboardingCopy.findGroupMeetings
            ).uppercase(),
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            color = moqiSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        // The count stays hidden while results are idle. A non-idle group with no rows still shows
        // "0".
        if (!results.isIdle) {
            Text(
                groupRows.size.toString(),
                color = moqiSecondary,
                fontSize = 11.sp
            )
        }
    }
}
