/*
 * Collects final remote speech-to-text segments into one pending text and decides, on each poll
 * with a caller-supplied clock, whether a card should fire. ingestFinal appends text and stamps
 * the ingest time. poll waits for silence, using a shorter wait for fast-path text, then clears
 * the pending text and runs the noise filter and rate limit in that order. discardPending and
 * reset clear state to different depths.
 */
package dev.elrovel.core

/**
 * 主观小结卡的自动触发驱动。规则本身（快路径判定、噪声过滤、速率限）在
 * [AutoTriggerNoiseFilter] 里——驱动只负责在正确的时刻把积攒的文本送进过滤管道。
 * 纯逻辑，由调用方传入时钟。
 *
 * 只收对方的话，对方说完一段并静默一阵后才判定触发。
 */
public class PromptCardTriggerDriver(
    /** 静默停顿阈值。 */
    private val quietPeriodMs: Long = AutoTriggerNoiseFilter.QUIET_PERIOD_MS,
    /** 快路径静默阈值：[AutoTriggerNoiseFilter.shouldSkipQuietPeriod] 为真时改用它。 */
    private val fastPathMs: Long = AutoTriggerNoiseFilter.FAST_PATH_QUIET_PERIOD_MS,
) {
    public enum class Outcome { FIRE, WAITING, FILTERED_AS_NOISE, RATE_LIMITED }

    /**
     * Ids stay here until reset, so a replayed id is ignored even after its text has fired or been
     * discarded.
     */
    private val seenSegmentIds = HashSet<String>()
    private val pending = StringBuilder()
    private var lastIngestMs: Long? = null
    private var lastFiredMs: Long? = null

    /** 最近一次 [poll] 给出的非 null 结果。 */
    public var lastOutcome: Outcome? = null
        private set

    /**
     * 接一条 STT 终稿。只认 `isRemote == true`；`segmentId` 去重防重放。
     */
    public fun ingestFinal(segmentId: String, text: String, isRemote: Boolean?, nowMs: Long) {
        if (isRemote != true) return
        // The id is recorded before the blank check, so a blank segment still marks its id as
        // seen.
        if (!seenSegmentIds.add(segmentId)) return
        val t = text.trim()
        if (t.isEmpty()) return
        // Segments are joined with single spaces, so "how" then "are you" gives "how are you".
        if (pending.isNotEmpty()) pending.append(' ')
        pending.append(t)
        lastIngestMs = nowMs
    }

    /**
     * 检查时钟上有没有触发。没有积攒的文本时返回 null，否则给出 [Outcome]。
     */
    public fun poll(nowMs: Long): Outcome? {
        val last = lastIngestMs ?: return null // 没在积攒任何字
        if (pending.isEmpty()) return null

        val text = pending.toString()
        // 快路径文本只需静默 fastPathMs，其余需静默 quietPeriodMs
        val ready = nowMs - last >= if (AutoTriggerNoiseFilter.shouldSkipQuietPeriod(text)) fastPathMs else quietPeriodMs
        if (!ready) return Outcome.WAITING.also { lastOutcome = it }

        // 静默够久即视为这段结束：不论之后被过滤还是放行，都先清掉。
        pending.setLength(0)
        lastIngestMs = null

        if (!AutoTriggerNoiseFilter.shouldSuggest(text)) return Outcome.FILTERED_AS_NOISE.also { lastOutcome = it }
        // The limiter gets the time since the last FIRE, or null if nothing has fired since
        // construction or reset.
        if (!AutoTriggerNoiseFilter.rateLimitAllows(text, lastFiredMs?.let { nowMs - it })) {
            return Outcome.RATE_LIMITED.also { lastOutcome = it }
        }
        // Only FIRE advances lastFiredMs; filtered or limited outcomes leave the limiter window
        // unchanged.
        lastFiredMs = nowMs
        return Outcome.FIRE.also { lastOutcome = it }
    }

    /** 丢弃待发的 trigger：已积攒的文本不再触发，去重与速率状态不变。 */
    public fun discardPending() {
        pending.setLength(0)
        lastIngestMs = null
    }

    /**
     * Unlike discardPending, this also forgets seen ids, the last fire time and lastOutcome.
     */
    public fun reset() {
        seenSegmentIds.clear()
        pending.setLength(0)
        lastIngestMs = null
        lastFiredMs = null
        lastOutcome = null
    }

    /** 当前累积的 pending 文本。 */
    public val pendingText: String
        get() = pending.toString()
}
