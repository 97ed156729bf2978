package dev.elrovel.core

/**
 * Cross-platform first-run state machine. Each transition returns a new instance.
 */
data class FirstRunFlow(
    val surface: FirstRunSurface,
    /** Saved one-way first-run completion. */
    val completed: Boolean,
    /** True after sign-in until first-run is finished. */
    val pending: Boolean = false,
    /** Stage to present; null = not presenting (skipped or closed). */
    val step: FirstRunStep? = null,
    /** Guided back floor: back cannot walk before this stage (usually consent). */
    val floor: FirstRunStep? = null,
) {
    /**
     * Presents on launch only while pending and not completed; finish sets completed and clears
     * pending.
     */
    val presentsOnLaunch: Boolean get() = !completed && pending

    /** 1-based progress for the presented stage against this surface's step list. */
    val progress: Pair<Int, Int>?
        get() = step?.let { (surface.steps.indexOf(it) + 1) to surface.steps.size }

    /**
     * Both surfaces' step lists end with DONE, so finish only records from DONE.
     */
    val isOnLastStep: Boolean get() = step != null && step == surface.steps.last()

    /**
     * Launch open/skip decision. A signed-in user with neither a saved completion nor a pending
     * first-run is treated as already completed.
     */
    fun launch(signedIn: Boolean): FirstRunFlow {
        var f = this
        // Marking completion here makes presentsOnLaunch false, so such a user lands on the closed
        // branch below.
        if (!f.completed && !f.pending && signedIn) {
            f = f.copy(completed = true)
        }
        return if (f.presentsOnLaunch) {
            f.copy(
                step = surface.firstRunStartStep,
                floor = surface.firstRunStartStep,
            )
        } else {
            // Clearing floor with step keeps back a no-op until a stage is presented again.
            f.copy(step = null, floor = null)
        }
    }

    /** Sign-in succeeded: show once, then future launches follow [completed]. */
    fun signIn(): FirstRunFlow =
        if (completed || pending) this
        else copy(
            pending = true,
            step = surface.firstRunStartStep,
            floor = surface.firstRunStartStep,
        )

    /** Re-present the flow from its first stage. */
    fun reopen(): FirstRunFlow =
        copy(
            step = surface.steps.first(),
            floor = surface.steps.first(),
        )

    /** Advance one stage; no-op off the list or on the last stage. */
    fun next(): FirstRunFlow {
        val current = step ?: return this
        val i = surface.steps.indexOf(current) + 1
        return if (i < surface.steps.size) copy(step = surface.steps[i]) else this
    }

    /** Guided back: one stage back, clamped to the current floor. */
    fun back(): FirstRunFlow {
        val current = step ?: return this
        val f = floor ?: return this
        val i = surface.steps.indexOf(current) - 1
        // Example on DESKTOP with floor CONSENT: from MAIN_USE, i is 0, which equals the floor
        // index, so back shows CONSENT; from CONSENT, i is -1 and nothing changes.
        return if (i >= surface.steps.indexOf(f)) copy(step = surface.steps[i]) else this
    }

    /**
     * Record completion and stop presenting. Only records from the last stage so a stale finish
     * cannot complete first-run.
     */
    fun finish(): FirstRunFlow =
        if (isOnLastStep) copy(completed = true, pending = false, step = null, floor = null)
        else this

    /** Collapse presentation (skip/close). Never touches [completed]. */
    fun close(): FirstRunFlow = copy(step = null, floor = null)
}
