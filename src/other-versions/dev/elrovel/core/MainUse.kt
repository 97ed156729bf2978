package dev.elrovel.core

/**
 * One main-use choice during onboarding.
 *
 * Selecting a use chooses the matching permitted Call Type as the default. "Other" is not a Call Type;
 * it records the preference without changing the default.
 */
enum class MainUse(val wire: String) {
    SALES("sales"),
    SUPPORT("support"),
    MEETINGS("meetings"),
    /**
     * Wire strings are the stored form read by decode. Renaming one makes saved choices decode to
     * null.
     */
    INTERVIEW_CANDIDATE("interviewCandidate"),
    INTERVIEWER("interviewer"),
    OTHER("other");

    /** The Call Type this use selects, or null for [OTHER], which is not one. */
    val defaultCallType: PromptScenario? get() = when (this) {
        SALES -> PromptScenario.SALES
        SUPPORT -> PromptScenario.SUPPORT
        // MEETINGS selects GENERAL; no Call Type of its own exists for it.
        MEETINGS -> PromptScenario.GENERAL
        INTERVIEW_CANDIDATE -> PromptScenario.INTERVIEW
        INTERVIEWER -> PromptScenario.RECRUITING
        OTHER -> null
    }

    /** The copy key of its title. */
    val copyKey: String get() = when (this) {
        SALES -> "mainUseSales"
        SUPPORT -> "mainUseSupport"
        MEETINGS -> "mainUseMeetings"
        INTERVIEW_CANDIDATE -> "mainUseInterviewCandidate"
        INTERVIEWER -> "mainUseInterviewer"
        OTHER -> "mainUseOther"
    }

    /** Its display title. */
    val title: LocalizedText get() = when (this) {
        SALES -> OnboardingCopy.mainUseSales
        SUPPORT -> OnboardingCopy.mainUseSupport
        MEETINGS -> OnboardingCopy.mainUseMeetings
        INTERVIEW_CANDIDATE -> OnboardingCopy.mainUseInterviewCandidate
        INTERVIEWER -> OnboardingCopy.mainUseInterviewer
        OTHER -> OnboardingCopy.mainUseOther
    }

    /**
     * The Call Type to set as default for this use against [allowed], or null to leave the existing
     * default untouched ([OTHER], or a use whose Call Type is not permitted).
     */
    fun callTypeToSetAsDefault(allowed: List<PromptScenario>): PromptScenario? =
        defaultCallType?.takeIf { it in permittedCallTypes(allowed) }

    companion object {
        const val STORAGE_KEY: String = "moqi.collab.mainUse.v1"

        /** Every choice in display order. */
        val DISPLAY_ORDER: List<MainUse> = entries.toList()

        /**
         * The choices to offer for [allowed]: those whose Call Type is permitted, plus [OTHER], which has none
         * and is always shown.
         */
        fun offered(allowed: List<PromptScenario>): List<MainUse> {
            val permitted = permittedCallTypes(allowed)
            // OTHER always passes through its null Call Type. If only SALES is permitted, SALES
            // and OTHER are offered.
            return DISPLAY_ORDER.filter { it.defaultCallType == null || it.defaultCallType in permitted }
        }

        /** The permitted Call Types: the known targets of [allowed] in display order, or every Call Type in
         * display order when none remain. */
        private fun permittedCallTypes(allowed: List<PromptScenario>): List<PromptScenario> {
            val filtered = CallTypeSelection.inDisplayOrder(allowed)
            // An empty result widens to every Call Type rather than offering only OTHER.
            return if (filtered.isEmpty()) CallTypeSelection.DISPLAY_ORDER else filtered
        }

        /**
         * The strict decoder for the stored [wire] value. Any value that is not one of the known wire tokens
         * decodes to null.
         */
        fun decode(raw: String?): MainUse? = entries.firstOrNull { it.wire == raw }

        /** The Continue gate: a main-use choice is required before onboarding advances. */
        fun canContinue(chosen: MainUse?): Boolean = chosen != null
    }
}
