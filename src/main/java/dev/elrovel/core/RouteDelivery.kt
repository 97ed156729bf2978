package dev.elrovel.core

/**
 * Serializes input-route deliveries to a [listener] so that deliveries can never be observed
 * out of order.
 *
 * Each [deliver] takes a lock and reads the *now-current* value before invoking the listener, so
 * whichever read/emit pair runs second delivers the LATER value. After [close], deliveries are
 * suppressed.
 */
internal class RouteDelivery(private val listener: (InputRoute) -> Unit) {
    private val lock = Any()
    private var closed = false

    fun deliver(read: () -> InputRoute?) {
        synchronized(lock) {
            // The value is read inside the lock, so read and emit form one step. A delivery that
            // starts later cannot emit an older value.
            // An unknown route (null) is not delivered.
            if (!closed) read()?.let(listener)
        }
    }

    fun close() {
        // Takes the same lock, so close waits out any delivery in progress. No listener call
        // starts after close returns.
        synchronized(lock) { closed = true }
    }
}
