package dev.elrovel.core

/**
 * 上游定价 codename 漂移的**自愈**：识别上游以 HTTP 404 拒绝的失败，重新拉取一次 entitlement，
 * 经 [PromptCardModel.resolve] 得到新的 [PromptCardModel.ChatRouting]；只有 routing 真有变化时才把它交给
 * 调用方重建。
 *
 * 【单一职责】只做「判该不该重取 + 重取是否真有变化」，不发 HTTP、不自己拉 entitlement（由调用方注入
 * [healAfterFailure] 的 `fetchEntitlement`）、不自己应用新 routing。纯 JVM 对象，无 Android 框架依赖。
 *
 * 【guard 设计】两条 guard 各挡一种重复触发：
 *   - [MAX_HEALS_PER_MEETING]：真实 rebuild 次数达到上限后不再重取。
 *   - in-flight 标志：[beginRefetch] 成功后到 [endRefetch] 之间，重入**不**再触发第二次 heal——
 *     保证「这次 404 只对应一次重取」。
 */
class UpstreamDriftHealer {

    /** 已发生真实 routing rebuild 的次数（消耗的 heal 配额）。 */
    @get:Synchronized
    var healCount: Int = 0
        private set

    /** 正在重取？重入守门。 */
    @get:Synchronized
    var isHealing: Boolean = false
        private set

    /** 当前是否满足重取前置（不改 state）：`http-404`、未在重取中、配额未耗尽。 */
    @Synchronized
    fun shouldRefetchUpstream(failureCode: String?): Boolean =
        failureCode == "http-404" && !isHealing && healCount < MAX_HEALS_PER_MEETING

    /**
     * 尝试启动一次重取：满足前置则置 in-flight、返回 true；不满足返回 false（不动状态）。
     * [shouldRefetchUpstream]+置位做成一个原子操作，闭合「检查—置位」之间的并发窗口。
     */
    @Synchronized
    fun beginRefetch(failureCode: String?): Boolean {
        if (!shouldRefetchUpstream(failureCode)) return false
        isHealing = true
        return true
    }

    /**
     * 收尾一次重取：清 in-flight；**仅当发生真实 routing rebuild** 才消耗一次 heal 配额——
     * 返回等价 routing 的重取不扣配额。
     */
    @Synchronized
    fun endRefetch(didRebuild: Boolean) {
        isHealing = false
        // Once three rebuilds have happened, shouldRefetchUpstream stays false until reset.
        if (didRebuild) healCount++
    }

    /**
     * 仅当「重取回的 routing 与上次不同」才需要重建：
     *  - fetched == null（重取失败 / 不可用）→ **不**重建；
     *  - fetched == previous → **不**重建。
     */
    fun shouldRebuild(
        previous: PromptCardModel.ChatRouting?,
        fetched: PromptCardModel.ChatRouting?,
    ): Boolean {
        if (fetched == null) return false
        // A null previous with a non-null fetched routing counts as a change and triggers a
        // rebuild.
        return previous != fetched
    }

    /** 复位配额与 in-flight 状态。 */
    @Synchronized
    fun reset() {
        healCount = 0
        isHealing = false
    }

    /**
     * 一次完整的 heal：
     *
     *   - 前置：[beginRefetch] 满足才继续（`http-404` + 未在 heal + 配额未耗尽 → 置 in-flight）；
     *   - 调 [fetchEntitlement] 拉新 entitlement，经 [PromptCardModel.resolve] 取 `routing`；
     *   - [shouldRebuild] 为真才返回新 routing，否则返回 null；
     *   - [fetchEntitlement] 或解析**抛了** → **不抛出到调用方**，按 did-not-rebuild 收尾返回 null。
     */
    fun healAfterFailure(
        failureCode: String?,
        previous: PromptCardModel.ChatRouting?,
        fetchEntitlement: () -> Entitlement?,
    ): PromptCardModel.ChatRouting? {
        // beginRefetch checks and sets the in-flight flag under one lock. A concurrent or
        // over-quota call returns null here and leaves the state untouched.
        if (!beginRefetch(failureCode)) return null
        val newRouting: PromptCardModel.ChatRouting? = try {
            // fetchEntitlement runs outside the lock, so a slow fetch does not block other threads
            // from reading healCount or isHealing.
            fetchEntitlement()?.let { PromptCardModel.resolve(it).routing }
        } catch (_: Throwable) {
            // 重取自身崩：按 did-not-rebuild 收尾，不向调用方抛出。
            null
        }
        val rebuild = shouldRebuild(previous, newRouting)
        // This must be reached on every path after beginRefetch succeeds. Otherwise isHealing
        // stays true and every later 404 is refused.
        endRefetch(didRebuild = rebuild)
        return if (rebuild) newRouting else null
    }

    companion object {
        /** 最多消耗的 heal 配额（只有真实 rebuild 才计数）。 */
        const val MAX_HEALS_PER_MEETING = 3

        /**
         * 把 (statusCode, failureScope) 归一化成 failure_code：
         * 5xx 且带 failureScope → "http-<status>-<scope>"；否则 "http-<status>"。
         */
        fun failureCode(statusCode: Int, failureScope: String?): String =
            if (failureScope != null && statusCode in 500..599) "http-$statusCode-$failureScope"
            else "http-$statusCode"

        fun failureCode(e: RelayException): String = failureCode(e.statusCode, e.failureScope)
    }
}
