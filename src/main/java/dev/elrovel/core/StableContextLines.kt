package dev.elrovel.core

import java.util.Locale

/** Renders the profile reference, optional profile context and target languages as text lines. */
object StableContextLines {
  fun render(
    profileRef: String,
    profileContext: String,
    pointsLanguage: String,
    keySentenceLanguage: String,
  ): String {
    val languages =
      "Target language for points: ${describeLanguage(pointsLanguage)}\n" +
        "Target language for key sentences: ${describeLanguage(keySentenceLanguage)}"
    // Context made only of whitespace or invisible characters takes the short form, with no blank
    // lines.
    return if (hasContent(profileContext)) {
      "Profile reference (an opaque id, for reference only; the profile content it " +
        "names is rendered below): $profileRef\n\n$profileContext\n\n$languages"
    } else {
      "Profile reference (informational only; this build does not resolve it to " +
        "file content): $profileRef\n$languages"
    }
  }

  /** Names the language by its code, plus its English and native names when
   *  they are known and differ from the code. */
  fun describeLanguage(code: String): String {
    val locale = Locale.forLanguageTag(code)
    val english = locale.getDisplayLanguage(Locale.ENGLISH).takeIf {
      // An unknown tag gives an empty name or the code itself, and neither is worth repeating.
      it.isNotEmpty() && it != code
    }
    val localized = locale.getDisplayLanguage(locale).takeIf {
      it.isNotEmpty() && it != code
    }
    return when {
      // "zh" gives "zh (Chinese / 中文)"; "en" gives "en (English)" because both names match.
      english != null && localized != null && english != localized ->
        "$code ($english / $localized)"
      english != null -> "$code ($english)"
      else -> code
    }
  }

  /** Whitespace and invisible control or format characters are not content. */
  fun hasContent(text: String): Boolean = text.any { !it.isWhitespace() && !it.isInvisibleControl() }

  private fun Char.isInvisibleControl(): Boolean =
    when (Character.getType(this).toByte()) {
      Character.CONTROL,
      Character.FORMAT,
      -> true
      else -> false
    }
}
