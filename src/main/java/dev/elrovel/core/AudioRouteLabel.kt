package dev.elrovel.core

object AudioRouteLabel {

    /** Em-dash shown when no input is bound or the port has no name. */
    const val PLACEHOLDER: String = "—"

    /** Label used for the phone's built-in microphone. */
    val builtInMic: LocalizedText = LocalizedText(
        "手机麦克风",
        "Phone microphone",
    )

    /**
     * The built-in mic always shows [builtInMic]; any other port shows its
     * trimmed [portName], or [PLACEHOLDER] when that is blank.
     */
    fun display(isBuiltInMic: Boolean, portName: String, language: AppLanguage): String {
        // The built-in mic always shows its fixed label, even when its port name is non-blank.
        if (isBuiltInMic) {
            return builtInMic.get(language)
        }
        // Both ends are trimmed by the same character set, so " USB Mic\n" shows "USB Mic";
        // interior spaces stay.
        val trimmed = portName.dropWhile { it.isSwiftWhitespaceOrNewline() }
            .dropLastWhile { it.isSwiftWhitespaceOrNewline() }
        if (trimmed.isEmpty()) {
            return PLACEHOLDER
        }
        return trimmed
    }

    /** Nullable-port convenience (null = no port bound); null resolves to [PLACEHOLDER]. */
    fun display(route: InputRoute?, language: AppLanguage): String {
        if (route == null) return PLACEHOLDER
        // A bound port whose name is blank also shows PLACEHOLDER.
        return display(route.isBuiltInMic, route.name, language)
    }

    /** Whitespace and newline characters trimmed from port names. */
    private fun Char.isSwiftWhitespaceOrNewline(): Boolean =
        this in '\u0009'..'\u000D' ||
            this == '\u0020' || this == '\u0085' || this == '\u00A0' ||
            this == '\u1680' || this in '\u2000'..'\u200B' ||
            this == '\u2028' || this == '\u2029' || this == '\u202F' ||
            this == '\u205F' || this == '\u3000'
}
