/*
 * Renders a text button that toggles whether speaker spk is marked as the user. A click calls
 * onClearSelf when isSelf is true, otherwise onAssignSelf(spk), and in both cases then sets
 * pendingSpeaker to null.
 */
package dev.elrovel.android

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class OnlineMeetingSpeakerButton(
    private val isSelf: Boolean,
    private val onClearSelf: () -> Unit,
    private val onAssignSelf: (String) -> Unit,
    private val spk: String,
    private val pendingSpeaker: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Rebuilt only when one of these four keys changes, so recompositions with equal values
        // reuse one lambda.
        val onClick = remember<() -> Unit>(
            isSelf,
            onClearSelf,
            onAssignSelf,
            spk,
        ) {
            {
                if (isSelf) {
                    onClearSelf()
                } else {
                    onAssignSelf(spk)
                }
                // Runs after either branch, so every click leaves no pending speaker.
                pendingSpeaker.value = null
            }
        }
        TextButton(onClick, content = OnlineMeetingSpeakerLabel(isSelf))
    }
}
