package dev.elrovel.core

/**
 * "提示卡开 / 关"开关的策略面，抽成纯类便于 JVM 测试。
 *
 * 契约：
 * - 开时 [ingestFinal]/[revise]/[poll] 转给 [PromptCardTriggerDriver]；关时不驱动 driver。
 * - [setEnabled] true→false 跳世代并丢弃 driver 的待发 trigger：关前在飞的请求回来后 [accepts] 判失配丢弃。
 * - 关期远端非空 final 计入 [skippedWhileOff]，并经 [log] 记一条 `skipped` / `cards_off` 的 TriggerDecision。
 * - [reset] 为新会话语义：重新打开 + 跳世代 + 清零跳过计数 + 重置 driver。
 */
class PromptCardsSwitch(
    private val driver: PromptCardTriggerDriver,
    private val log: (SessionLogEvent) -> Unit,
) {
    /** 当前是否开启；默认开。 */
    @Volatile var enabled: Boolean = true
        private set

    /** 会话世代：true→false 与 reset 时 +1；请求侧记下发起时的世代，失配即丢弃结果。 */
    private var epoch: Int = 0

    /** 关期被跳过的远端非空 final 段数。 */
    var skippedWhileOff: Int = 0
        private set

    fun reset() {
        enabled = true
        epoch++
        skippedWhileOff = 0
        driver.reset()
    }

    fun setEnabled(on: Boolean, nowMs: Long) {
        if (on == enabled) return
        enabled = on
        if (!on) {
            epoch++
            driver.discardPending()
        }
        log(SessionLogEvent.Note(nowMs, if (on) NOTE_ON else NOTE_OFF))
    }

    fun ingestFinal(segmentId: String, text: String, isRemote: Boolean?, nowMs: Long) {
        if (enabled) {
            driver.ingestFinal(segmentId, text, isRemote, nowMs)
        } else if (isRemote == true && text.isNotBlank()) {
            skippedWhileOff++
            log(SessionLogEvent.TriggerDecision(nowMs, SKIPPED_OUTCOME, SKIPPED_WINDOW))
        }
    }

    fun revise(segmentId: String, text: String, isRemote: Boolean?) {
        if (enabled) driver.revise(segmentId, text, isRemote)
    }

    /** 关期返回 null 且不推进 driver。开时 driver 返回 FIRE 就调用 [onFire]。 */
    fun poll(nowMs: Long, onFire: () -> Unit): PromptCardTriggerDriver.Outcome? {
        if (!enabled) return null
        val outcome = driver.poll(nowMs)
        if (outcome == PromptCardTriggerDriver.Outcome.FIRE) onFire()
        return outcome
    }

    fun beginRequest(): Int = epoch

    /** 请求完成后必验：发起时的世代仍等于当前世代（关闭或 reset 后即为 false）。 */
    fun accepts(requestEpoch: Int): Boolean = requestEpoch == epoch

    companion object {
        const val NOTE_OFF = "cards: off"
        const val NOTE_ON = "cards: on"
        const val SKIPPED_OUTCOME = "skipped"
        const val SKIPPED_WINDOW = "cards_off"
    }
}
