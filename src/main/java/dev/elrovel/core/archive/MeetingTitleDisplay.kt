package dev.elrovel.core.archive

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy

/** Display text for a meeting title; a blank title falls back to the localized untitled label. */
object MeetingTitleDisplay {
    fun text(title: String, language: AppLanguage): String {
        val trimmed = title.trim()
        // A whitespace-only title also falls back; a real title is returned trimmed.
        return trimmed.ifEmpty { OnboardingCopy.archiveUntitled[language] }
    }
}
