package dev.elrovel.core

import kotlinx.serialization.Serializable

/** One section of the consent disclosure: its title and its bullet lines, in both languages. */
@Serializable
data class DisclosureItem(
    val title: Bilingual,
    val lines: List<Bilingual>,
)
