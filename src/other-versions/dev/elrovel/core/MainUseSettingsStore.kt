package dev.elrovel.core

/**
 * The slice of a settings store the main-use settings row needs.
 */
interface MainUseSettingsStore {
    /**
     * Null until the user chooses; the row then shows "not set".
     */
    val mainUse: MainUse?

    fun chooseMainUse(
        use: MainUse,
        allowed: List<PromptScenario>,
    ): CallTypeSelection
}
