package dev.elrovel.core

/**
 * Pure rule: does this install still need an invite code before it can do
 * anything else? True when no relay token is present.
 */
public object InviteCodeGate {
    /**
     * Whitespace-only tokens count as missing, the same as null.
     */
    public fun needsCode(relayToken: String?): Boolean = relayToken.isNullOrBlank()
}
