package dev.elrovel.core

/** Which blocking gate screen to show before reaching the normal meeting UI. */
public enum class GateStep {
    /**
     * Declared in the order GateChain resolves them.
     */
    LANGUAGE,
    INVITE_CODE,
    CONSENT,
    DECLINED,
    MODE_SELECTION,
    MEETING,
}
