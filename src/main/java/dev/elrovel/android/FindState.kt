package dev.elrovel.android

/** Find-overlay state: whether the panel is open and the current query. */
internal data class FindState(val open: Boolean = false, val query: String = "")
