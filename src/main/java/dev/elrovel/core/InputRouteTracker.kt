package dev.elrovel.core

/**
 * Tracks the input route reported by the attached [PcmSource] and forwards each accepted report to [onChange].
 *
 * Guards against stale delivery: only the most recent attachment may report. A null route is only forwarded
 * once that attachment has reported a non-null route.
 */
internal class InputRouteTracker(private val onChange: (InputRoute?) -> Unit) {
    /** Latest accepted report. */
    @Volatile
    var current: InputRoute? = null
        private set

    private var attachment: Attachment? = null

    /**
     * Attach to a source and wire its route listener; reports from earlier attachments are ignored from now on.
     */
    fun attach(source: PcmSource) {
        // A fresh Attachment per call; the identity check below rejects reports from listeners
        // wired by any earlier attach.
        val attachment = Attachment()
        synchronized(this) {
            this.attachment = attachment
        }
        source.setRouteListener { route ->
            synchronized(this) {
                if (this.attachment != attachment) return@setRouteListener
                // A null route arriving before this attachment's first non-null route is dropped,
                // so a new source cannot clear the route first.
                if (route == null && !attachment.routed) return@setRouteListener
                if (route != null) attachment.routed = true
                current = route
                // onChange runs under the lock, so accepted reports are delivered one at a time,
                // in acceptance order.
                onChange(route)
            }
        }
    }

    /** Per-attachment record of whether a non-null route has been reported. */
    private class Attachment {
        var routed = false
    }
}
