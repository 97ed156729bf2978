package dev.elrovel.android

import dev.elrovel.core.CounterpartAnalyst
import dev.elrovel.core.CounterpartProfile
import dev.elrovel.core.PeopleAnalysis
import dev.elrovel.core.PeopleEntry
import java.util.UUID

/**
 * Everything the Setup People card needs, bundled into one value.
 */
class PeopleSetup(
    val entries: List<PeopleEntry>,
    val attachedId: UUID?,
    val storageError: Boolean,
    /** What this user says about themselves. */
    val me: CounterpartAnalyst.Me,
    val onAttach: (UUID?) -> Unit,
    val onSave: (PeopleEntry) -> Boolean,
    val onDelete: (UUID) -> Boolean,
    /** Analyse this entry's own material and hand the outcome back. */
    val onAnalyse: (CounterpartProfile, (PeopleAnalysis.Outcome) -> Unit) -> Unit,
)
