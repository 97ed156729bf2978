package dev.elrovel.android

/**
 * logPath is nullable, so readers must handle a summary that names no log file.
 */
internal data class EndedSummary(
    val segments: Int,
    val logPath: String?,
    val loggingDisabled: Boolean,
    /** How many log writes failed this session; 0 means none failed. */
    val writeFailures: Int,
)
