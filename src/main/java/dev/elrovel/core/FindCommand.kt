/*
 * Describes one command found by search: what it is called, its aliases, where it sits, and where
 * it leads.
 */
package dev.elrovel.core

/** 搜索框命中的一条指令：要做的事 + 它在产品里的位置。 */
public data class FindCommand(
    val id: String,
    val title: LocalizedText,
    val aliases: String,
    val path: LocalizedText,
    val destination: FindDestination,
) {
    /**
     * A Settings destination with a null section is the settings root and does not count as a
     * setting.
     */
    public val isSetting: Boolean get() = destination is FindDestination.Settings && destination.section != null
}
