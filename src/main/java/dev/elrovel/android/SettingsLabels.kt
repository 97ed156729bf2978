/*
 * Fixed bilingual labels for the settings rows; all but language are built here.
 */
package dev.elrovel.android

import dev.elrovel.core.LocalizedText
import dev.elrovel.core.OnboardingCopy

/**
 * Bilingual labels for the settings rows.
 */
object SettingsLabels {
    val inviteCode = LocalizedText("邀请码", "Invite code")

    val colourScheme = LocalizedText("配色方案", "Colour scheme")

    val preMeetingLayout = LocalizedText("会前界面", "Pre-meeting layout")

    /**
     * Reuses the onboarding copy's value, so editing that text changes this row too.
     */
    val language = OnboardingCopy.settingsAppLanguage

    val communicationStyle = LocalizedText("沟通风格（可选）", "Communication style (optional)")

    val fontSize = LocalizedText("字号", "Font size")

    val privacyPolicy = LocalizedText("隐私政策", "Privacy Policy")
}
