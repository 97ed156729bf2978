package dev.elrovel.core.archive

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy

/** The show/hide transcript disclosure's copy key and label. */
internal object TranscriptDisclosure {
    /** Whether the transcript section starts expanded. */
    const val DEFAULT_EXPANDED = false

    /**
     * Expanded maps to the hide copy, because the control names the action it performs next.
     */
    fun copyKey(expanded: Boolean): String = if (expanded) "summaryHideTranscript" else "summaryShowTranscript"
    /**
     * Uses the same copy entry that copyKey names.
     */
    fun label(expanded: Boolean, language: AppLanguage): String =
        if (expanded) OnboardingCopy.summaryHideTranscript.get(language) else OnboardingCopy.summaryShowTranscript.get(language)
}
