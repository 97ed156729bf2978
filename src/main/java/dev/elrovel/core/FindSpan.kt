package dev.elrovel.core

/** Start and end offsets of a match. */
data class FindSpan(val start: Int, val end: Int)
