package dev.elrovel.core

/**
 * The input route a call's captured audio arrives over.
 */
data class InputRoute(val isBuiltInMic: Boolean, val name: String)
