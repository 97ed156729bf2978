package dev.elrovel.android

/** Default item key: always null. */
private val MergedTranscriptDefaultKey = { _: Any? -> null }
