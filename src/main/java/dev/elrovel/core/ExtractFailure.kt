package dev.elrovel.core

/** Why text extraction from a document failed. */
public sealed interface ExtractFailure {

    /** The document could not be read as text. */
    public data class Unreadable(val hint: String) : ExtractFailure

    /**
     * Carries no hint, unlike the other failures, so it is a single shared object.
     */
    public data object Empty : ExtractFailure

    /** The document's format is not supported for text extraction. */
    public data class UnsupportedFormat(val hint: String) : ExtractFailure
}
