package dev.elrovel.core

/** Loads and saves an endpoint order. */
interface EndpointOrderCache {
    /**
     * The list position of each endpoint string is the order itself.
     */
    fun load(): List<String>
    fun save(order: List<String>)
}
