package dev.elrovel.core

import kotlin.math.pow

/**
 * Which Moqi logo mark to show on a surface. The variant follows from the colour of the
 * surface under the mark.
 */
enum class MoqiMarkVariant(val wire: String) {
  /** Light glyph — for a dark surface. */
  WHITE("white"),

  /** Navy glyph — for a light surface. */
  NAVY("navy"),
  ;

  companion object {
    private fun linearChannel(channel: Double): Double {
      val c = channel / 255.0
      // 0.03928 is the WCAG 2.x cutoff between the linear segment and the power segment of the
      // sRGB transfer curve.
      return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }

    /** WCAG relative luminance of an sRGB colour given as 0–255 channels. */
    private fun luminance(
      red: Double,
      green: Double,
      blue: Double,
    ): Double = 0.2126 * linearChannel(red) + 0.7152 * linearChannel(green) + 0.0722 * linearChannel(blue)

    private fun contrast(
      a: Double,
      b: Double,
    ): Double {
      // Ordering makes contrast symmetric, so argument order never matters; the ratio runs from 1
      // to 21.
      val (hi, lo) = if (a >= b) a to b else b to a
      return (hi + 0.05) / (lo + 0.05)
    }

    /**
     * The glyph to show on a surface of the given sRGB colour: whichever of the two glyph
     * colours contrasts more with it, compared the way WCAG compares. Ties go to [WHITE].
     */
    fun forSurface(
      red: Double,
      green: Double,
      blue: Double,
    ): MoqiMarkVariant {
      val l = luminance(red, green, blue)
      val light = contrast(l, luminance(255.0, 255.0, 255.0))
      // Contrast against the navy glyph colour, sRGB (3, 5, 68).
      val dark = contrast(l, luminance(3.0, 5.0, 68.0))
      // A strict comparison sends exact ties to WHITE.
      return if (dark > light) NAVY else WHITE
    }

    /** Convenience for callers holding a six-digit hex colour, with or without `#`.
     *  Unparseable input falls back to [WHITE]. */
    fun forSurface(hex: String): MoqiMarkVariant {
      val clean = hex.removePrefix("#")
      val rgb =
        if (clean.length == 6) clean.toLongOrNull(16) else null
      if (rgb != null) {
        return forSurface(
          ((rgb shr 16) and 0xFF).toDouble(),
          ((rgb shr 8) and 0xFF).toDouble(),
          (rgb and 0xFF).toDouble(),
        )
      }
      return WHITE
    }

    /**
     * [WHITE] on a dark surface, [NAVY] on a light one.
     */
    fun forDarkSurface(isDark: Boolean): MoqiMarkVariant = if (isDark) WHITE else NAVY
  }
}
