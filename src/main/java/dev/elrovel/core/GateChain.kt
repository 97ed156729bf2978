package dev.elrovel.core

/**
 * Resolves which gate step the phone should show, earliest-unsatisfied-first.
 * Invite code comes right after language and before consent.
 */
public object GateChain {
    public fun next(
        languageChosen: Boolean,
        relayToken: String?,
        consentGiven: Boolean,
        declined: Boolean,
        started: Boolean,
    ): GateStep = when {
        // Branch order matters: the first unmet step wins, so a later step never shows while an
        // earlier one is open.
        !languageChosen -> GateStep.LANGUAGE
        InviteCodeGate.needsCode(relayToken) -> GateStep.INVITE_CODE
        !consentGiven && !declined -> GateStep.CONSENT
        // Reached only when consent is missing and declined is set; once consent is given,
        // declined is ignored.
        !consentGiven -> GateStep.DECLINED
        !started -> GateStep.MODE_SELECTION
        else -> GateStep.MEETING
    }
}
