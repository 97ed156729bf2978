package dev.elrovel.core

/** Where the shared transcript sits next to the AI cards. */
enum class CardsSlot(val wire: String) {
    /** Shares the side with the cards. */
    SHARE("share"),

    /** Cards off: a narrow strip. */
    STRIP("strip"),

    /** No side pane at all. */
    NONE("none"),
}
