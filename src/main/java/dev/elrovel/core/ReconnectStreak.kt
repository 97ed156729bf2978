package dev.elrovel.core

/**
 * 连续重建次数跟踪，纯 `core`/JVM，零 Android 依赖。
 *
 * 距上次成功重建不足 [ReconnectBackoff.stabilityResetThresholdMs] 就再次开始重建时 streak 续计，
 * 否则（超过阈值或从未重建成功）从 1 重新计。阈值只取自 [ReconnectBackoff]，不另设口径。
 */
class ReconnectStreak(private val policy: ReconnectBackoff) {
    /** 当前连续重建次数（从 1 起；未开始时为 0）。 */
    var streak: Int = 0
        private set

    private var lastRebuiltAtMs: Long? = null

    /**
     * 重建成功后调用，记下时间，供下次 [noteRebuildStarting] 计算间隔。
     */
    fun noteRebuilt(nowMs: Long) {
        lastRebuiltAtMs = nowMs
    }

    /**
     * 重建开始前调用：更新 [streak]，返回本次是否仍在 [ReconnectBackoff.maxAttempts] 预算内。
     */
    fun noteRebuildStarting(nowMs: Long): Boolean {
        val last = lastRebuiltAtMs
        streak = if (last != null && nowMs - last < policy.stabilityResetThresholdMs) streak + 1 else 1
        return streak <= policy.maxAttempts
    }

    /** 硬复位：streak 归零并清除重建历史。 */
    fun reset() {
        streak = 0
        lastRebuiltAtMs = null
    }
}
