package dev.elrovel.core

/**
 * Result of checking an invite code against the server. [Transient] is any
 * outcome the caller must not misread as the code not working — a retry, not
 * a product decision.
 */
public sealed interface InviteCodeOutcome {
    public data object Valid : InviteCodeOutcome
    public data object Invalid : InviteCodeOutcome
    /**
     * why is a short tag, such as "http-503" or an exception's simple class name.
     */
    public data class Transient(val why: String) : InviteCodeOutcome
}
