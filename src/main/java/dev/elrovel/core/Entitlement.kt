package dev.elrovel.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field has a default, so absent keys decode to empty values.
 */
@Serializable
data class Entitlement(
    val subscriptionId: String = "",
    val plan: String = "",
    val selectedModel: String = "",
    val chatUpstream: String = "",
    val workspaceEnabled: Boolean = false,
    val quota: QuotaInfo = QuotaInfo(),
    val promptCardModel: String = "",
    val chatDialect: String = "",
    val tokenLimitKey: String = "",
    /** ISO-8601 expiry of the invite code; null when it does not expire. */
    val inviteCodeExpiresAt: String? = null,
    val orgPolicy: JsonElement? = null,
)
