package dev.elrovel.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Short-lived STT credential. */
@Serializable
data class EphemeralSttKey(
    @SerialName("api_key") val apiKey: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
    val track: String = "",
)
