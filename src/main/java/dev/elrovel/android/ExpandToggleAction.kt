/*
 * Toggles one path in a shared set of expanded paths, using the expanded flag captured at
 * construction.
 */
package dev.elrovel.android

import androidx.compose.runtime.MutableState

internal class ExpandToggleAction(
    private val isExpanded: Boolean,
    private val path: String,
    private val expanded: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Assigning a new set each time makes the change visible to state readers.
        expanded.value =
            if (isExpanded) expanded.value - path else expanded.value + path
    }
}
