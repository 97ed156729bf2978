package dev.elrovel.core

/** The result of extracting text from a document. */
public sealed interface ExtractResult {
    /**
     * A result holds either text or a failure reason, never both.
     */
    public data class Text(val value: String) : ExtractResult
    public data class Failed(val reason: ExtractFailure) : ExtractResult
}
