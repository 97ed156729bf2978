/*
 * Orders a list of endpoint candidates using probe results supplied by the caller, and does no I/O
 * itself. choose runs the probe, then loads any cached order and passes both to order. It saves
 * the result only when some probe answered with 2xx. When no candidate is healthy, order hands off
 * to fromCache, which rebuilds the last cached order over the current table.
 */
package dev.elrovel.core

/**
 * 端点排序的纯函数核心：把每个预设候选的 [ProbeResult] 排成
 * "健康优先 → 同级内低延迟在前 → 全不健康回退上次好用的 → 兜底预设原序" 的列表，
 * 首个作为首选，其余作后备。
 *
 * 只做纯逻辑，探测本身由调用方注入，本对象零 I/O 可单测。
 */
public object EndpointProbeOrdering {

    /** 健康检查路径。 */
    public const val HEALTHZ_PATH: String = "/healthz"

    /** 单次候选探测超时。 */
    public const val PROBE_TIMEOUT_MS: Long = 2_000

    /** 单个候选的健康判定：拿到 2xx 即为健康。 */
    public fun isHealthy(r: ProbeResult?): Boolean =
        r is ProbeResult.Responded && r.status in 200..299

    /** 是否至少有一个健康候选——决定缓存是否刷新：全不健康就保留旧缓存。 */
    public fun anyHealthy(results: Map<String, ProbeResult>): Boolean =
        results.values.any { isHealthy(it) }

    /**
     * 把预设候选 [table] 按探测结果排成后备顺序。
     *
     * - 健康的按延迟升序在前（同档保留 table 原序，[sortedBy] 稳定）；
     * - 不健康的接其后；
     * - 全部不健康 → 退回缓存上次好用序，没有则兜底预设原序。
     */
    public fun order(
        table: List<String>,
        results: Map<String, ProbeResult>,
        cachedOrder: List<String>?,
    ): List<String> {
        // A candidate with no entry in results counts as unhealthy, because isHealthy(null) is
        // false.
        val healthy = table.filter { isHealthy(results[it]) }
        if (healthy.isEmpty()) return fromCache(table, cachedOrder)
        // getValue and the cast cannot fail here, since every healthy name has a Responded result.
        // For example, a at 120ms and c at 40ms healthy with b returning 503 gives [c, a, b].
        val byLatency = healthy.sortedBy { (results.getValue(it) as ProbeResult.Responded).latencyMs }
        val unhealthy = table.filterNot { isHealthy(results[it]) }
        return byLatency + unhealthy
    }

    private fun fromCache(table: List<String>, cachedOrder: List<String>?): List<String> {
        if (cachedOrder.isNullOrEmpty()) return table
        val present = table.toHashSet()
        // Drops cached names no longer in table and any duplicates, then appends table names the
        // cache lacks in table order. For example, cache [x, b, b] with table [a, b] gives [b, a].
        val cached = cachedOrder.filter { it in present }.distinct()
        val cachedSet = cached.toHashSet()
        return cached + table.filterNot { it in cachedSet }
    }

    /**
     * 总编排：注入 [probe]（探测全表）与可选 [cache]，返回排好序的列表。
     *
     * **永不抛**：[probe] 抛异常 → 当全不健康走缓存/兜底；[cache] 读/写抛 → 当空缓存/跳过刷新。
     * 拿不到任何健康 → 回退缓存 / 兜底序。有健康候选时更新缓存。
     * [onError] 给调用方（如打日志）观测被吞的异常，默认静默。
     */
    public fun choose(
        table: List<String>,
        probe: (List<String>) -> Map<String, ProbeResult>,
        cache: EndpointOrderCache?,
        onError: ((step: String, error: Throwable) -> Unit)? = null,
    ): List<String> {
        // A probe that throws becomes an empty map, which order treats as all unhealthy and which
        // also skips saving.
        val results = try {
            probe(table)
        } catch (e: Exception) {
            onError?.invoke("probe", e)
            emptyMap()
        }
        val cached = try {
            cache?.load()
        } catch (e: Exception) {
            onError?.invoke("cache.load", e)
            null
        }
        val ordered = order(table, results, cached)
        if (anyHealthy(results)) {
            try {
                cache?.save(ordered)
            } catch (e: Exception) {
                onError?.invoke("cache.save", e)
            }
        }
        return ordered
    }
}
