/*
 * Home navigation destinations with a wire string and localized title; fromWire matches that
 * string exactly and returns null if none match.
 */
package dev.elrovel.core

enum class HomeNavItem(val wire: String, val title: LocalizedText) {
    HOME("home", OnboardingCopy.navHome),
    ARCHIVE("archive", OnboardingCopy.navArchive),
    SETTINGS("settings", OnboardingCopy.navSettings),
    NEW_ACTIVITY("newActivity", OnboardingCopy.navNewActivity);

    companion object {
        fun fromWire(wire: String): HomeNavItem? = entries.firstOrNull { it.wire == wire }
    }
}
