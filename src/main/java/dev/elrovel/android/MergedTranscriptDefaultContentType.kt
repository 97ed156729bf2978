package dev.elrovel.android

/** Default item content type: always null. */
private val MergedTranscriptDefaultContentType = { _: Any? -> null }
