package dev.elrovel.android

import android.content.Intent
import dev.elrovel.core.PcmSource

/**
 * Debug seams. Unset (`null`) by default.
 */
object DebugHooks {
    /**
     * When set, maps an incoming [Intent] to a factory for the [PcmSource] to use instead of
     * the default one.
     */
    @Volatile
    var pcmSourceFromIntent: ((Intent) -> (() -> PcmSource))? = null
}
