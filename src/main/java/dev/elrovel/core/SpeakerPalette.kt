package dev.elrovel.core

import java.util.Locale

/**
 * The transcript's speaker colors, so the same speaker reads in the same
 * color everywhere: one 8-color cycle by speaker index, each with a
 * translucent background wash.
 */
object SpeakerPalette {
  /** #4fd9e8 #e8a24c #51b26e #e87ba8 #e8ce4c #a77be0 #5fd9b0 #4fb8b2 */
  private val COLORS =
    intArrayOf(
      0xFF4FD9E8.toInt(), 0xFFE8A24C.toInt(), 0xFF51B26E.toInt(), 0xFFE87BA8.toInt(),
      0xFFE8CE4C.toInt(), 0xFFA77BE0.toInt(), 0xFF5FD9B0.toInt(), 0xFF4FB8B2.toInt(),
    )
  private const val BACKGROUND_ALPHA = 0.14f

  /** Numeric indexes from backends that number speakers directly; otherwise
   *  the sum of the string's UTF-8 bytes. */
  fun index(speaker: String): Int {
    val direct = speaker.toIntOrNull()
    // Negative numbers fall through to the byte sum; "12" maps to 4.
    if (direct != null && direct >= 0) return direct % COLORS.size
    // Masking reads bytes as unsigned, so the sum is never negative; "A" is 65, giving index 1.
    return speaker.toByteArray(Charsets.UTF_8).sumOf { it.toInt() and 0xFF } % COLORS.size
  }

  fun colorArgb(speaker: String): Int = COLORS[index(speaker)]

  /** The background wash as a packed ARGB; null when there is no speaker. */
  fun backgroundArgb(speaker: String?): Int? =
    speaker?.let { (colorArgb(it) and 0x00FFFFFF) or 0x23000000 }

  /** "Speaker N" / "说话人 N". */
  fun label(speaker: String, language: String): String {
    val lang = language.lowercase(Locale.ROOT)
    val prefix = if (lang.startsWith("zh")) "说话人 " else "Speaker "
    return prefix + speaker
  }
}
