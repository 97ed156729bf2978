/*
 * Serializable quota snapshot where every field has a default, so decoding accepts omitted fields.
 */
package dev.elrovel.core

import kotlinx.serialization.Serializable

@Serializable
data class QuotaInfo(
    val periodStartMs: Long = 0L,
    val tokens: TokenQuota = TokenQuota(),
    val sttSecondsLimit: Long = 0L,
    val sttKeyIssuancesThisPeriod: Long = 0L,
)
