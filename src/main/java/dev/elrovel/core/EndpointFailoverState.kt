/*
 * Picks the endpoint to use: noteFailure counts consecutive transport failures and rotates to the
 * next candidate at threshold, and noteSuccess resets that count.
 */
package dev.elrovel.core

/**
 * 把当前应使用的 endpoint 与"连续传输失败问题计数"绑在一起：问题计数达到 [threshold] 才切到下一个候选，
 * 切换后顺序在候选间轮换。`threshold = 1`（默认）是激进即时 failover(一次问题即切);
 * `threshold = 2` 是保守 failover(连续两次问题才切下一个,否则留在当前节点重试)。
 */
class EndpointFailoverState(
    primary: String,
    fallback: String? = "https://fallback.example",
    private val threshold: Int = 1,
) {
    private val endpoints = EndpointFailover.endpoints(primary, fallback)
    private var index = 0
    private var streak = 0

    val current: String get() = endpoints[index.coerceAtMost(endpoints.size - 1)]
    val isOnPrimary: Boolean get() = index == 0
    /** 候选多于一个时才有可切的下一节点。 */
    val canFailover: Boolean get() = endpoints.size > 1

    /** 喂入一次问题；只统计传输失败，达到 [threshold] 才切换。返回 endpoint 是否变了。 */
    fun noteFailure(t: Throwable): Boolean {
        if (!EndpointFailover.isTransportFailure(t)) return false
        streak++
        if (streak < threshold) return false
        // The count resets even with one candidate, so counting restarts from zero.
        streak = 0
        if (!canFailover) return false
        // With two candidates and threshold 2, two failures move index 0 to 1, two more wrap to 0.
        index = (index + 1) % endpoints.size
        return true
    }

    /** 一次成功会话：清零问题计数。 */
    fun noteSuccess() { streak = 0 }
}
