package dev.elrovel.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.FindResults

internal fun LazyListScope.findPanelRowItems(
    groupRows: List<FindRow>,
    rows: List<FindRow>,
    language: AppLanguage,
    results: FindResults,
    selected: Int,
    onActivate: (FindRow) -> Unit
) {
    items(groupRows) { row ->
        // Selection is tracked by position in the full row list, not within the group.
        val index = rows.indexOf(row)
        // indexOf scans the full list for each item. Equal rows all map to the first match's
        // index.
        FindRowView(language, row, results.tokens, index == selected) { onActivate(row) }
    }
}
