package dev.elrovel.core

/**
 * The relay endpoint table as last supplied by the server, held in memory. Entries are screened
 * through [RelayEndpointAllowlist] before they are stored.
 */
object RelayEndpointTable {
    @Volatile
    private var serverSupplied: List<String> = emptyList()

    /** Sanitizes [raw], stores it as the current table and returns what was stored. */
    fun accept(raw: List<String>): List<String> {
        // Screen before publishing, so current() never returns unscreened entries.
        val sanitized = RelayEndpointAllowlist.sanitize(raw)
        serverSupplied = sanitized
        return sanitized
    }

    fun current(): List<String> = serverSupplied

    fun reset() {
        serverSupplied = emptyList()
    }
}
