/*
 * Fixed test tags for the People-cards surface, all beginning "moqi.people."; the constants tag
 * single controls, while the functions build per-item tags by inserting a row UUID, section key or
 * file index into the string.
 */
package dev.elrovel.android

import java.util.UUID

/**
 * Stable test tags for the People-cards surface.
 */
object PeopleTags {
    /** The whole People-cards block. */
    const val ALL = "moqi.people.all"

    const val SEARCH = "moqi.people.search"

    const val CALL_TYPE = "moqi.people.callType"

    const val ANALYSE = "moqi.people.analyse"

    const val SAVE = "moqi.people.save"

    /** Saves the notes without analysing them. */
    const val SAVE_NOTES_ONLY = "moqi.people.saveWithoutAnalysing"

    const val PASTE_IMPORT = "moqi.people.paste.import"

    const val PASTE_FIELD = "moqi.people.paste.field"

    const val PASTE = "moqi.people.paste"

    const val EDITOR_INCLUDE = "moqi.people.editor.include"

    const val IMPORT = "moqi.people.import"

    const val COPY_PROMPT = "moqi.people.copyPrompt"

    const val EDIT = "moqi.people.edit"

    const val DELETE = "moqi.people.delete"

    const val DELETE_CONFIRM = "moqi.people.delete.confirm"

    /**
     * The UUID's standard 36-character string form follows the prefix, so it can never equal
     * ROW_NONE, which shares the "moqi.people.row." prefix.
     */
    fun row(id: UUID): String = "moqi.people.row.$id"

    /**
     * The key is inserted as-is, and the other section helpers append a suffix to this same stem,
     * e.g. key "goals" gives "moqi.people.section.goals" here and
     * "moqi.people.section.goals.field" from sectionField.
     */
    fun section(key: String): String = "moqi.people.section.$key"

    fun sectionField(key: String): String = "moqi.people.section.$key.field"

    const val NOTES = "moqi.people.notes"

    const val EDITOR = "moqi.people.editor"

    const val NEW = "moqi.people.new"

    const val NAME = "moqi.people.name"

    const val STATUS = "moqi.people.status"

    const val PICK = "moqi.people.pick"

    const val ROW_NONE = "moqi.people.row.none"

    const val INCLUDE = "moqi.people.include"

    fun sectionEdit(key: String): String = "moqi.people.section.$key.edit"

    fun sectionRevert(key: String): String = "moqi.people.section.$key.revert"

    /** Marker on a section whose text has been edited. */
    fun sectionEdited(key: String): String = "moqi.people.section.$key.edited"

    fun sectionDone(key: String): String = "moqi.people.section.$key.done"

    /**
     * The index is written in decimal, e.g. file(2) is "moqi.people.file.2".
     */
    fun file(index: Int): String = "moqi.people.file.$index"
}
