/*
 * Stores a list of people entries as a versioned JSON file and leaves records this build cannot
 * parse untouched. read() accepts only UTF-8 text holding an object with version 1 and a people
 * array, then splits the raw text into record strings and parses each with readable(); records it
 * cannot parse are kept verbatim, with IDs taken by keptId(). save() calls read() first, so a
 * corrupt file stops a save before anything is written, and it refuses entries whose IDs clash
 * with kept records. It writes new rows followed by kept ones to a synced temporary file, then
 * moves it over the target in one step.
 */
package dev.elrovel.core

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull

open class PeopleStore(private val file: File) {
    open fun load(): List<PeopleEntry> = read().entries

    internal fun read(): Contents {
        if (!file.exists()) return Contents.EMPTY
        val raw = file.readBytes()
        // Invalid UTF-8 is rejected instead of being silently replaced during decoding.
        val text = raw.toString(Charsets.UTF_8)
        require(text.toByteArray(Charsets.UTF_8).contentEquals(raw)) { "People library is not UTF-8" }
        val root = Json.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalArgumentException("People library is not a JSON object")
        // The version must be a JSON number: "1" as a string or 1.5 both yield null and are
        // rejected.
        val version = (root["version"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
        if (version != VERSION) {
            throw IllegalArgumentException("Unsupported People library version: ${root["version"]}")
        }
        // Only a shape check: the parsed array is discarded, because the records are cut from the
        // raw text below.
        root["people"] as? JsonArray ?: throw IllegalArgumentException("People library has no list")

        // Records are taken from the raw text so unreadable ones can be written back unchanged.
        val records = PeopleFileText.peopleRecords(text)
            ?: throw IllegalArgumentException("People library has no list")
        val entries = ArrayList<PeopleEntry>()
        val kept = ArrayList<String>()
        val keptIds = ArrayList<UUID>()
        records.forEach { record ->
            val entry = readable(record)
            if (entry == null) {
                kept += record
                keptId(record)?.let(keptIds::add)
            } else entries += entry
        }
        validate(entries)
        // IDs must be unique across readable entries and kept records together, so a readable
        // entry sharing a UUID with a kept record fails the whole read. Kept records without a
        // well-formed ID add nothing to this count.
        require((entries.map { it.id } + keptIds).distinct().size == entries.size + keptIds.size) {
            "Duplicate profile IDs"
        }
        return Contents(entries, kept, keptIds.toSet())
    }

    fun save(entries: List<PeopleEntry>) {
        validate(entries)
        val preserved = read()
        // A profile whose ID belongs to a record this build cannot read is not written over it.
        entries.forEach {
            // Without this check, the written row and the kept record would share an ID, and the
            // next read() would fail on the duplicate.
            require(it.id !in preserved.keptIds) {
                "A profile this build cannot read has the same ID; it is not overwritten"
            }
        }
        // The temporary file is created in this same directory, so the atomic move stays within
        // one file system.
        val parent = file.absoluteFile.parentFile
            ?: throw IllegalArgumentException("Required value was null.")
        if (!parent.isDirectory && !parent.mkdirs()) {
            throw IllegalStateException("Could not create the People directory")
        }
        val rows = entries.map { entry ->
            // Records this build cannot read are appended unchanged after these.
            val record = buildJsonObject {
                put("includeInCards", JsonPrimitive(entry.includeInCards))
                put("profile", entry.profile.toJson())
            }
            Json.encodeToString(JsonElement.serializer(), record)
        } + preserved.kept
        // The JSON is assembled by hand so kept record strings go in exactly as read, without
        // being parsed and re-encoded.
        val content = "{\"version\":$VERSION,\"people\":[${rows.joinToString(",")}]}"
        val temporary = File.createTempFile("people-", ".tmp", parent)
        try {
            temporary.outputStream().use { output ->
                output.write(content.toByteArray(Charsets.UTF_8)); output.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after a failure it removes the leftover file.
            temporary.delete()
        }
    }

    /**
     * Any IllegalArgumentException, including the serialization exceptions kotlinx derives from it
     * and failures in fromJson or validate, makes the record unreadable, so it is kept rather than
     * dropped.
     */
    private fun readable(record: String): PeopleEntry? = try {
        val recordObject = Json.parseToJsonElement(record) as? JsonObject
            ?: throw IllegalArgumentException("People record is not an object")
        val includes = (recordObject["includeInCards"] as? JsonPrimitive)?.takeIf { !it.isString }
            ?.booleanOrNull ?: throw IllegalArgumentException("People record has no includeInCards")
        val profile = recordObject["profile"]
            ?: throw IllegalArgumentException("People record has no profile")
        PeopleEntry(CounterpartProfile.fromJson(profile), includes).also { validate(listOf(it)) }
    } catch (_: IllegalArgumentException) { null }

    /**
     * The ID is accepted only as a string in full 8-4-4-4-12 hex form, because UUID.fromString
     * also accepts shorter groups.
     */
    private fun keptId(record: String): UUID? = try {
        (((Json.parseToJsonElement(record) as? JsonObject)?.get("profile") as? JsonObject)
            ?.get("id") as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { UUID_SHAPE.matches(it) }?.let(UUID::fromString)
    } catch (_: IllegalArgumentException) { null }

    private fun validate(entries: List<PeopleEntry>) {
        require(entries.map { it.id }.distinct().size == entries.size) { "Duplicate profile IDs" }
        entries.forEach { entry ->
            require(entry.profile.schemaVersion in 1 until 2) { "Profile schema version ${entry.profile.schemaVersion} is not this build's" }
            PeopleProfiles.name(entry.profile).let {
                require(it.isNotBlank() && PeopleLimits.nameLength(it) <= PeopleLimits.MAX_NAME_CHARACTERS) {
                    "Profile name must be 1–${PeopleLimits.MAX_NAME_CHARACTERS} characters"
                }
            }
            require(PeopleProfiles.materialLength(entry.profile) <= 24000) {
                "Material exceeds 24000 characters"
            }
        }
    }

    /** Unknown records and IDs stay byte-for-byte in the file and in this compatibility set. */
    class Contents(
        val entries: List<PeopleEntry>, val kept: List<String>, val keptIds: Set<UUID>
    ) { companion object { val EMPTY = Contents(emptyList(), emptyList(), emptySet()) } }

    companion object {
        const val FILE_NAME = "people.json"; const val VERSION = 1
        private val UUID_SHAPE = Regex(
            "^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$"
        )
    }
}
