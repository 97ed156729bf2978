package dev.elrovel.android

import dev.elrovel.core.AppLanguage

/**
 * User-facing labels for a live trigger-verdict badge, kept free of Compose so the mapping from
 * language to label is testable on the host.
 */
object TriggerBadge {
    /** The trigger fired. */
    fun fired(language: AppLanguage): String = when (language) {
        // Every language other than ZH falls back to English, so a new AppLanguage value gets
        // English labels without changing any of these mappings.
        AppLanguage.ZH -> "已触发"
        else -> "Triggered"
    }

    /** The trigger is held until the other speaker finishes. */
    fun waiting(language: AppLanguage): String = when (language) {
        AppLanguage.ZH -> "等对方说完"
        else -> "Waiting for Them to finish"
    }

    /** The utterance was only a backchannel, so no reply is given. */
    fun noise(language: AppLanguage): String = when (language) {
        AppLanguage.ZH -> "只是附和"
        else -> "Just a backchannel"
    }

    /** The trigger was skipped by rate limiting. */
    fun rateLimited(language: AppLanguage): String = when (language) {
        AppLanguage.ZH -> "限流中"
        else -> "Rate-limited"
    }
}
