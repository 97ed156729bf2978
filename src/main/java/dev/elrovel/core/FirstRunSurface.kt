/*
 * Maps each platform surface to its ordered first-run stage list, which FirstRunFlow indexes for
 * progress, next and back; desktop has five stages and mobile four.
 */
package dev.elrovel.core

/**
 * Which first-run step list a platform presents. Mobile has no Materials stage.
 */
enum class FirstRunSurface(val wire: String) {
    DESKTOP("desktop"),
    MOBILE("mobile");

    val steps: List<FirstRunStep>
        get() = when (this) {
            DESKTOP -> listOf(
                FirstRunStep.CONSENT,
                FirstRunStep.MAIN_USE,
                FirstRunStep.PERMISSIONS,
                FirstRunStep.MATERIALS,
                FirstRunStep.DONE,
            )
            MOBILE -> listOf(
                FirstRunStep.CONSENT,
                FirstRunStep.MAIN_USE,
                FirstRunStep.PERMISSIONS,
                FirstRunStep.DONE,
            )
        }

    /**
     * Both surfaces start at CONSENT, which FirstRunFlow also sets as the back floor.
     */
    val firstRunStartStep: FirstRunStep get() = FirstRunStep.CONSENT
}
