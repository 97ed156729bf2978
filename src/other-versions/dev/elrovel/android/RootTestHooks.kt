package dev.elrovel.android

import dev.elrovel.core.CounterpartProfile
import dev.elrovel.core.Entitlement
import dev.elrovel.core.InviteCodeOutcome
import dev.elrovel.core.PeopleStore
import java.io.File

/**
 * Test-only hooks for the app root, bundled into one parameter.
 */
class RootTestHooks(
    val entitlementForProbe: ((String, String) -> Result<Entitlement>)? = null,
    /** Start a meeting and report its outcome. */
    val meetingStart: (((Throwable) -> Unit) -> Unit)? = null,
    /** Test-only: validate an invite code. */
    val validateInviteCode: ((String) -> InviteCodeOutcome)? = null,
    /** Test-only override of [PeopleFeature.enabled]. */
    val peopleEnabled: Boolean? = null,
    /** Test-only: apply a counterpart to the live card. */
    val cardCounterpart: ((CounterpartProfile) -> Unit)? = null,
    /** Test-only: supply the People store. */
    val peopleStore: ((File) -> PeopleStore)? = null,
)
