package dev.elrovel.core

import kotlinx.serialization.Serializable

/** 配额快照。 */
@Serializable
data class TokenQuota(
    val limit: Long = 0,
    val used: Long = 0,
    val remaining: Long = 0,
)
