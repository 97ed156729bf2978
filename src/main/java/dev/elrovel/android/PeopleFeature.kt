package dev.elrovel.android

/**
 * The feature gate for counterpart People cards.
 */
object PeopleFeature {
    /**
     * Always off here; tests override it through RootTestHooks.peopleEnabled.
     */
    val enabled: Boolean
        get() = false
}
