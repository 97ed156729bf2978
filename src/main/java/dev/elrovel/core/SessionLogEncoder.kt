package dev.elrovel.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pure encoder: one [SessionLogEvent] -> one NDJSON line.
 */
object SessionLogEncoder {

  /** ISO8601 with fractional seconds, UTC, "Z" suffix. */
  private fun iso(atMs: Long): String {
    // SimpleDateFormat is not thread-safe, so each call makes its own. Locale.US keeps the digits
    // ASCII.
    val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    f.timeZone = TimeZone.getTimeZone("UTC")
    return f.format(Date(atMs))
  }

  /**
   * Encode one event to a single NDJSON line, newline-terminated.
   *
   * Shape: `{"e":{"<wireName>":{<fields>}},"t":"<ISO8601 UTC>"}`.
   */
  fun line(event: SessionLogEvent, atMs: Long): String {
    val json = buildJsonObject {
      put("e", buildJsonObject { put(event.wireName, event.fields()) })
      put("t", iso(atMs))
    }
    // The trailing newline makes each append exactly one NDJSON record.
    return json.toString() + "\n"
  }
}
