/*
 * Signals that a prompt card could not be parsed, with the reason as its message.
 */
package dev.elrovel.core

class PromptCardParseException(message: String) : Exception(message)
