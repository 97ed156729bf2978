/*
 * Lists the settings sheet's six sections, pairing each with a lowercase string id and a heading
 * taken from the shared onboarding copy.
 */
package dev.elrovel.android

import dev.elrovel.core.LocalizedText
import dev.elrovel.core.OnboardingCopy

/**
 * The settings sheet's sections, each with its id and heading.
 */
enum class SettingsSection(val id: String, val title: LocalizedText) {
    /**
     * Declaration order fixes each entry's ordinal and the order of values().
     */
    ACCOUNT("account", OnboardingCopy.settingsAccountHeader),
    APPEARANCE("appearance", OnboardingCopy.settingsAppearanceHeader),
    LANGUAGE("language", OnboardingCopy.settingsLanguageHeader),
    MEETINGS("meetings", OnboardingCopy.settingsMeetingsHeader),
    SUMMARIES("summaries", OnboardingCopy.settingsSummariesHeader),
    PRIVACY("privacy", OnboardingCopy.settingsPrivacyHeader),
}
