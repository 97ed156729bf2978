package dev.elrovel.core

object MoqiEndpoints {
    const val SHIPPED_RELAY_BASE_URL: String = "https://relay.example"

    /**
     * Both links are built from the base URL, so they follow it.
     */
    val privacyPolicyUrl: String get() = "$SHIPPED_RELAY_BASE_URL/privacy"
    val inviteUrl: String get() = "$SHIPPED_RELAY_BASE_URL/invite"
}
