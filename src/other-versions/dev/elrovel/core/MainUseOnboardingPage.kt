package dev.elrovel.core

/**
 * Onboarding main-use page behavior. This wrapper adds language, copy, and view-state presentation; the
 * selection logic is [MainUseSettingsRow].
 */
object MainUseOnboardingPage {
    /**
     * The page state for the current draft [saved],
     * [allowed] Call Types, and [language] — reuses [MainUseSettingsRow.state] for the options.
     */
    fun state(saved: MainUse?, allowed: List<PromptScenario>, language: AppLanguage): MainUsePageState {
        val row = MainUseSettingsRow.state(saved, allowed, language)
        return MainUsePageState(
            title = OnboardingCopy.mainUseTitle.get(language),
            body = OnboardingCopy.mainUseBody.get(language),
            options = row.options,
            canContinue = canContinue(saved, allowed),
        )
    }

    /** true only while the kept draft is still an offered choice -- reuses [MainUse.canContinue]. */
    fun canContinue(saved: MainUse?, allowed: List<PromptScenario>): Boolean =
        MainUse.canContinue(saved?.takeIf { it in MainUse.offered(allowed) })

    /** Selects [choice] -- delegates to [MainUseSettingsRow.pick]. */
    fun pick(store: MainUseSettingsStore, choice: MainUse, allowed: List<PromptScenario>): MainUsePick =
        MainUseSettingsRow.pick(store, choice, allowed)

    /** Advances onboarding past this page, but only when [canContinue] for the kept [saved] draft. */
    fun continueFrom(flow: FirstRunFlow, saved: MainUse?, allowed: List<PromptScenario>): FirstRunFlow =
        if (flow.step == FirstRunStep.MAIN_USE && canContinue(saved, allowed)) flow.next() else flow
}
