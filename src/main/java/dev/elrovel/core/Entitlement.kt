package dev.elrovel.core

import kotlinx.serialization.Serializable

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
)
