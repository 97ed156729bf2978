/*
 * Defines the mic capture stream that callers pull samples from and then close, with optional
 * observation of the input route.
 */
package dev.elrovel.core

/**
 * Captured mic audio as normalized mono floats at [SAMPLE_RATE_HZ].
 *
 * [read] pulls up to `n` samples into the buffer.
 */
public interface PcmSource {
    /** Reads up to `n` samples into `buf`; returns the number read. */
    public fun read(buf: FloatArray, n: Int): Int

    public fun close()

    /**
     * Observe the capture path. A no-op by default, so wiring a listener is legal on every source.
     */
    public fun setRouteListener(listener: ((InputRoute) -> Unit)?) {}

    public companion object {
        /**
         * Samples delivered by read are at this rate, mono.
         */
        public const val SAMPLE_RATE_HZ: Int = 48_000
    }
}
