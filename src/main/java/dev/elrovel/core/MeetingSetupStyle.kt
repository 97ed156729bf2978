package dev.elrovel.core

/**
 * How the meeting setup controls are laid out. Each case decides which controls sit inside
 * the collapsible and whether it starts collapsed.
 *
 * The wire value is what gets persisted. [named] is the fail-safe boundary: feed it every raw
 * read of the setting so an unknown value resolves to [MeetingSetupStyleSetting.DEFAULT].
 * Never change an existing wire string — add a new case instead.
 */
enum class MeetingSetupStyle(val wire: String) {
    /** Every picker expanded. */
    EXPANDED("expanded"),

    /** One status line; the collapsible starts collapsed. */
    STATUS_LINE("statusLine"),

    /** The collapsible starts collapsed, but the scenario picker stays outside it. */
    SCENARIO_VISIBLE("scenarioVisible");

    /** The label shown wherever the style is offered. */
    val displayName: LocalizedText
        get() =
            when (this) {
                EXPANDED -> LocalizedText("全部展开（现状）", "Everything visible (today)")
                STATUS_LINE -> LocalizedText("一行状态", "One status line")
                SCENARIO_VISIBLE -> LocalizedText("场合常驻", "Scenario always visible")
            }

    /** Whether the scenario control is placed outside every collapsible. */
    val showsScenarioOutsideSummary: Boolean
        get() = this == SCENARIO_VISIBLE

    /** Whether every picker is shown expanded. */
    val showsEveryPickerExpanded: Boolean
        get() = this == EXPANDED

    /** Whether the collapsible starts collapsed. */
    val collapsibleStartsCollapsed: Boolean
        get() = !showsEveryPickerExpanded

    /** Whether [control] is drawn, given whether the collapsible is currently expanded. */
    fun rendersControl(
        control: Control,
        collapsibleExpanded: Boolean,
    ): Boolean =
        when (placement(control)) {
            Placement.ALWAYS_VISIBLE -> true
            // A control inside the collapsible is drawn when the style starts expanded or the user
            // has opened it. For example, STATUS_LINE with collapsibleExpanded false hides
            // SCENARIO, while EXPANDED draws it either way.
            Placement.INSIDE_COLLAPSIBLE -> !collapsibleStartsCollapsed || collapsibleExpanded
        }

    /** Where a control lives. Exhaustive `when` with no `else` on purpose: a new
     *  [Control] must be placed explicitly. */
    fun placement(of: Control): Placement =
        when (of) {
            // Outside the collapsible only in SCENARIO_VISIBLE.
            Control.SCENARIO ->
                if (showsScenarioOutsideSummary) {
                    // Only here is a control drawn while collapsed, so SCENARIO_VISIBLE always
                    // shows the scenario picker.
                    Placement.ALWAYS_VISIBLE
                } else {
                    Placement.INSIDE_COLLAPSIBLE
                }

            // Always inside the collapsible, whatever the style.
            Control.MEETING_LANGUAGE -> Placement.INSIDE_COLLAPSIBLE
        }

    /**
     * named never throws. Null or a string matching no wire value resolves to the default, unlike
     * valueOf.
     */
    companion object {
        /**
         * Resolves a persisted value (`String?`) to a known style, with
         * [MeetingSetupStyleSetting.DEFAULT] for missing or unknown values.
         */
        fun named(raw: String?): MeetingSetupStyle =
            entries.firstOrNull { it.wire == raw } ?: MeetingSetupStyleSetting.DEFAULT
    }

    /**
     * Wire strings here are names used outside the enum; keep them unchanged when renaming cases.
     */
    enum class Control(val wire: String) {
        SCENARIO("scenario"),
        MEETING_LANGUAGE("meetingLanguage"),
    }

    /**
     * Adding a Placement breaks the exhaustive whens in rendersControl, so each new case must say
     * when it is drawn.
     */
    enum class Placement(val wire: String) {
        ALWAYS_VISIBLE("alwaysVisible"),
        INSIDE_COLLAPSIBLE("insideCollapsible"),
    }
}
