/*
 * Serialized grant: the grant time in milliseconds and the corpus version granted.
 */
package dev.elrovel.core

import kotlinx.serialization.Serializable

@Serializable
data class ConsentRecord(
    val grantedAtMs: Long,
    val version: String,
)
