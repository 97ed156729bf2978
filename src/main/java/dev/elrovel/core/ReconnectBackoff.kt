package dev.elrovel.core

import kotlin.math.pow
import kotlin.random.Random

/**
 * 重连指数退避策略，纯 `core`/JVM，零 Android 依赖。
 *
 * 延迟 = `jitter(min(baseMs × multiplier^idx, capMs))`。默认 jitter 在 `[0, 上界]` 内均匀取值；
 * 上界 ≤ 0 时直接返回 0（`Random.nextLong` 要求区间非空）。jitter 可注入，便于测试。
 */
class ReconnectBackoff(
    val baseMs: Long = 1000,
    val capMs: Long = 4000,
    val multiplier: Double = 2.0,
    /**
     * 总尝试上限（首次 + 重试）。3 = 一次初试 + 两次重试。必须 ≥ 1。
     */
    val maxAttempts: Int = 3,
    /**
     * 稳定性重置阈：上次重建成功后若在此时长内再次开始重建，[ReconnectStreak.noteRebuildStarting]
     * 续计 streak，否则从 1 重新计。默认等于 [capMs]。
     */
    val stabilityResetThresholdMs: Long = capMs,
    private val jitter: (Long) -> Long = { bound -> if (bound <= 0) 0L else Random.nextLong(0L, bound + 1) },
) {
    init {
        require(maxAttempts >= 1) { "maxAttempts 至少 1" }
        require(baseMs >= 0 && capMs >= 0 && multiplier >= 1.0)
    }

    /**
     * 重试槽 [attemptIndex]（首个为 0）的抖后退避延迟毫秒，与 [run] 使用的公式相同：
     * `jitter(min(base × multiplier^idx, capMs))`；溢出为无穷或 NaN 时取 capMs。
     */
    fun delayMs(attemptIndex: Int): Long {
        val exp = baseMs * multiplier.pow(attemptIndex.coerceAtLeast(0))
        val raw = if (exp.isInfinite() || exp.isNaN()) capMs.toDouble() else minOf(capMs.toDouble(), exp)
        return jitter(raw.toLong())
    }

    /**
     * 以指数退避运行 [connect] 尝试循环：[connect] 失败抛异常、成功返回 [T]。
     *
     * - 失败后若尚未达到 [maxAttempts] 且 [shouldContinue] 为 true 则重试，否则重抛原异常。
     * - [onFailure] 收到从 1 起的失败序号、异常与是否会重试。
     * - 每次 sleep 后再检查一次 [shouldContinue]，不再继续时重抛原异常。
     * - 循环上界以本地失败计数为准，不看任何时钟。
     */
    fun <T> run(
        shouldContinue: () -> Boolean = { true },
        onFailure: (failureIndex: Int, error: Throwable, willRetry: Boolean) -> Unit = { _, _, _ -> },
        sleep: (Long) -> Unit = { ms -> if (ms > 0) Thread.sleep(ms) }, // 注入缝；默认阻塞当前线程
        connect: () -> T,
    ): T {
        var attempt = 0
        while (true) {
            try {
                return connect()
            } catch (error: Throwable) {
                attempt++
                val willRetry = attempt < maxAttempts && shouldContinue()
                onFailure(attempt, error, willRetry)
                if (!willRetry) throw error
                sleep(delayMs(attempt - 1))
                if (!shouldContinue()) throw error // sleep 后重检，停止时抛原异常
            }
        }
    }
}
