package dev.elrovel.core

import java.time.LocalDate

/**
 * Helpers for creating and editing a [CounterpartProfile]: its name, notes,
 * source files and the user's own field values.
 */
object PeopleProfiles {

    /** File name of the source that holds the user's notes. */
    const val NOTES_SOURCE = "Notes"

    /** Whichever name is in force, or empty for a profile that has not been named. */
    fun name(profile: CounterpartProfile): String =
        profile.header.name?.effective?.let { it as? CounterpartValue.Text }?.text ?: ""

    /** Creates a profile with the given name, files and notes. */
    fun create(
        callType: PromptScenario,
        name: String,
        files: List<CounterpartProfile.Source>,
        notes: String,
    ): CounterpartProfile =
        withNotes(
            CounterpartProfile(
                scenario = callType,
                header = CounterpartProfile.Header(
                    name = CounterpartProfile.Slot(mine = CounterpartValue.Text(name.trim())),
                ),
                sources = files.map(::importable),
            ),
            notes,
        )

    /**
     * Creates the profile without running analysis; non-blank notes are also
     * stored, trimmed, as the user's own "summary".
     */
    fun createWithoutAnalysis(
        callType: PromptScenario,
        name: String,
        files: List<CounterpartProfile.Source>,
        notes: String,
    ): CounterpartProfile {
        val profile = create(callType, name, files, notes)
        // With blank notes there is no summary to store, so the profile is returned as created.
        if (notes.isBlank()) return profile
        return withMine(profile, "summary", CounterpartValue.Text(notes.trim()))
    }

    /** The notes block. It is a source of material, but not a user-supplied file. */
    fun notes(profile: CounterpartProfile): String =
        profile.sources.find { it.fileName == NOTES_SOURCE }?.text.orEmpty()

    /** The user-supplied files, without the notes block. */
    fun files(profile: CounterpartProfile): List<CounterpartProfile.Source> =
        profile.sources.filterNot { it.fileName == NOTES_SOURCE }

    /** Sets the trimmed name as the user's own value. */
    fun withName(profile: CounterpartProfile, name: String): CounterpartProfile =
        profile.copy(header = profile.header.copy(
            name = CounterpartProfile.Slot(mine = CounterpartValue.Text(name.trim())),
        ))

    /**
     * Any existing notes source is replaced, because files() drops it first. The notes block
     * always ends up last, and blank notes remove it entirely.
     */
    fun withNotes(profile: CounterpartProfile, notes: String): CounterpartProfile =
        profile.copy(
            sources = files(profile) + listOfNotNull(
                notes.takeIf { it.isNotBlank() }?.let { CounterpartProfile.Source(NOTES_SOURCE, it.trim()) },
            ),
        )

    /** Adds a file; the notes block is put back after the files. */
    fun withFile(profile: CounterpartProfile, file: CounterpartProfile.Source): CounterpartProfile =
        withNotes(profile.copy(sources = files(profile) + importable(file)), notes(profile))

    /**
     * The index counts user files only, as files() returns them without notes. An index out of
     * range removes nothing.
     */
    fun withoutFile(profile: CounterpartProfile, index: Int): CounterpartProfile =
        withNotes(profile.copy(sources = files(profile).filterIndexed { i, _ -> i != index }), notes(profile))

    /**
     * Without this rename, files() would drop the imported file and notes() would read it as the
     * notes block.
     */
    private fun importable(file: CounterpartProfile.Source): CounterpartProfile.Source =
        // Renamed so an imported file is not taken for the notes block.
        if (file.fileName == NOTES_SOURCE) file.copy(fileName = "Notes (file)") else file

    /** Total characters across all sources, notes included. */
    fun materialLength(profile: CounterpartProfile): Int =
        profile.sources.sumOf { PeopleLimits.characters(it.text) }

    /**
     * Blank sources are skipped, so an empty file never reaches the analyst.
     */
    fun material(profile: CounterpartProfile): List<CounterpartAnalyst.Document> =
        profile.sources
            .filter { it.text.isNotBlank() }
            .map { CounterpartAnalyst.Document(it.fileName, it.text) }

    /**
     * A field the user can edit: a header field written by analysis, or one of
     * the type's sections.
     */
    data class EditableKey(
        val key: String,
        val kind: CounterpartSchema.Kind,
        val label: LocalizedText,
        val inHeader: Boolean,
    )

    /**
     * Header fields written by analysis come first, then the sections of the type.
     */
    fun editableKeys(callType: PromptScenario): List<EditableKey> =
        CounterpartSchema.header
            .filter { it.writer == CounterpartSchema.Writer.ANALYSIS }
            .map { EditableKey(it.key, it.kind, it.label, inHeader = true) } +
            CounterpartSchema.sections(callType)
                .map { EditableKey(it.key, it.kind, it.label, inHeader = false) }

    /**
     * A key that is neither a header field nor a present section gives null.
     */
    fun slot(profile: CounterpartProfile, key: String): CounterpartProfile.Slot? =
        if (isHeaderKey(key)) profile.header.get(key) else profile.sections[key]

    /** A missing or empty value clears `mine`. */
    fun withMine(profile: CounterpartProfile, key: String, value: CounterpartValue?): CounterpartProfile {
        // An empty value is treated like null, so clearing a field removes `mine` instead of
        // storing an empty value.
        val mine = value?.takeIf { !it.isEmpty }
        // A key with no slot yet gets a new one. Only `mine` changes; the slot's other values are
        // kept.
        val slot = (slot(profile, key) ?: CounterpartProfile.Slot()).copy(mine = mine)
        return if (isHeaderKey(key)) {
            profile.copy(header = profile.header.with(key, slot))
        } else {
            // Adding the pair replaces any existing entry for the key.
            profile.copy(sections = profile.sections + (key to slot))
        }
    }

    /**
     * Only `mine` is cleared; the rest of the slot stays.
     */
    fun reverted(profile: CounterpartProfile, key: String): CounterpartProfile =
        withMine(profile, key, null)

    fun reanalysed(profile: CounterpartProfile, output: CounterpartProfile.AnalysisOutput): CounterpartProfile =
        profile.merging(output)

    /** Stores the date in the header's last-met field as an ISO date string. */
    fun withLastMet(profile: CounterpartProfile, date: LocalDate): CounterpartProfile =
        profile.copy(header = profile.header.copy(lastMet = date.toString()))

    private fun isHeaderKey(key: String): Boolean = CounterpartSchema.header.any { it.key == key }
}
