package dev.elrovel.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// a transcript segment as serialized on the wire
@Serializable
data class WireSegment(
  val speaker: String = "",
  @SerialName("start_ms") val startMs: Int = 0,
  val text: String = "",
  val track: String = "",
)
