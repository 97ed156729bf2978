package dev.elrovel.core

object MoqiEndpoints {
    const val SHIPPED_RELAY_BASE_URL: String = "https://relay.example"

    /**
     * Both links are built from the base URL, so they follow it.
     */
    val privacyPolicyUrl: String get() = "$SHIPPED_RELAY_BASE_URL/privacy"
    val inviteUrl: String get() = "$SHIPPED_RELAY_BASE_URL/invite"

    /** Where the update manifest is published; its download links must be on [DOWNLOAD_HOSTS]. */
    val UPDATE_MANIFEST_URL: String get() = "$SHIPPED_RELAY_BASE_URL/update.json"
    val DOWNLOAD_HOSTS: List<String> get() = listOf(SHIPPED_RELAY_BASE_URL.substringAfter("://"))
}
