package dev.elrovel.core

/**
 * Both functions read everything from their arguments, so the same inputs always give the same row
 * or pick.
 */
object MainUseSettingsRow {
    /**
     * The row's visible state for the user's [saved] choice, given the [allowed] scenarios.
     * The value says "not set" while the choice is unmade.
     */
    fun state(
        saved: MainUse?,
        allowed: List<PromptScenario>,
        language: AppLanguage,
    ): MainUseRowState =
        MainUseRowState(
            label = OnboardingCopy.settingsMainUse.get(language),
            value =
                saved?.title?.get(language)
                    ?: OnboardingCopy.settingsMainUseNotSet.get(language),
            options =
                MainUse.Companion.offered(allowed).map { use ->
                    MainUseRowState.Option(
                        use = use,
                        title = use.title.get(language),
                        selected = use == saved,
                    )
                },
        )

    /**
     * Apply a tap in the settings row: re-picking the current choice changes nothing and does
     * not touch the store; anything else is saved through [MainUseSettingsStore.chooseMainUse].
     */
    fun pick(
        store: MainUseSettingsStore,
        choice: MainUse,
        allowed: List<PromptScenario>,
    ): MainUsePick =
        if (store.mainUse == choice) {
            // Re-tapping the current choice skips the store, so nothing is written.
            MainUsePick.Unchanged
        } else {
            // The store's CallTypeSelection result travels with the choice so the caller can act
            // on it.
            MainUsePick.Saved(choice, store.chooseMainUse(choice, allowed))
        }
}
