/*
 * Immutable snapshot of the meeting screen layout: the split fraction, a font step, and the
 * current page for each mode. Every constructor argument passes through the companion clamps.
 * Because copy also rebuilds through the constructor, no instance can hold an out-of-range value,
 * and equality and hashing compare only clamped fields. The companion also turns gestures into
 * values. dragged turns a drag distance into a new fraction. fontStepFrom turns a pinch
 * magnification into a step, which fontScale then converts to a size factor.
 */
package dev.elrovel.core

/**
 * 会议画面当下长成什么样——拖过的分割线、捏过的字号、翻过第几页。
 *
 * 所有值在构造处夹取。
 *
 * @param promptFraction 提示卡区占竖直空间的比例，夹在 0.15..0.85。
 * @param fontStep 捏合写进的相对字号档，夹在 [MIN_FONT_STEP]..[MAX_FONT_STEP]。
 * @param meetingPage 线上会议当前的页（[MeetingPage] 的序号）。
 * @param faceToFacePage 面对面互译当前的页（[FaceToFacePage] 的序号）。
 */
class MeetingLayout(
    promptFraction: Double = 0.55,
    fontStep: Int = 0,
    meetingPage: Int = 0,
    faceToFacePage: Int = 0,
) {
    val promptFraction: Double = clampFraction(promptFraction)
    val fontStep: Int = clampFontStep(fontStep)
    val meetingPage: Int = clampMeetingPage(meetingPage)
    val faceToFacePage: Int = clampFaceToFacePage(faceToFacePage)

    /**
     * Written by hand because the class is not a data class, and routing through the constructor
     * reapplies the clamps to every overridden value.
     */
    fun copy(
        promptFraction: Double = this.promptFraction,
        fontStep: Int = this.fontStep,
        meetingPage: Int = this.meetingPage,
        faceToFacePage: Int = this.faceToFacePage,
    ): MeetingLayout = MeetingLayout(promptFraction, fontStep, meetingPage, faceToFacePage)

    override fun equals(other: Any?): Boolean =
        other is MeetingLayout &&
            other.promptFraction == promptFraction &&
            other.fontStep == fontStep &&
            other.meetingPage == meetingPage &&
            other.faceToFacePage == faceToFacePage

    override fun hashCode(): Int {
        var result = promptFraction.hashCode()
        result = result * 31 + fontStep
        result = result * 31 + meetingPage
        result = result * 31 + faceToFacePage
        return result
    }

    override fun toString(): String =
        "MeetingLayout(promptFraction=$promptFraction, fontStep=$fontStep, meetingPage=$meetingPage, faceToFacePage=$faceToFacePage)"

    companion object {

        /** 提示卡区比例的下限。 */
        const val MIN_FRACTION = 0.15

        /** 字号档范围 -2..4，一档 1.1x。 */
        const val MIN_FONT_STEP = -2
        const val MAX_FONT_STEP = 4

        /** 捏合倍率每到这个比例算一档。 */
        const val PINCH_STEP_RATIO = 1.25

        val DEFAULT = MeetingLayout()

        /** NaN / Infinity 一律落回 0.5；其余夹在 0.15..0.85。 */
        fun clampFraction(v: Double): Double {
            // coerceIn would hand NaN back unchanged, so non-finite input becomes 0.5 first;
            // otherwise 0.9 becomes 0.85 and 0.1 becomes 0.15.
            if (v.isNaN() || v.isInfinite()) return 0.5
            return v.coerceIn(MIN_FRACTION, 0.85)
        }

        fun clampFontStep(v: Int): Int = v.coerceIn(MIN_FONT_STEP, MAX_FONT_STEP)

        /** 页号必须落在枚举之内。 */
        fun clampMeetingPage(p: Int): Int = p.coerceIn(0, MeetingPage.entries.size - 1)
        /**
         * The bounds follow the enum sizes, so with three MeetingPage entries the meeting range is
         * 0..2, and adding an entry widens it automatically.
         */
        fun clampFaceToFacePage(p: Int): Int = p.coerceIn(0, FaceToFacePage.entries.size - 1)

        /**
         * 一根拖动的分割线，拖了 [by] 之后的新比例。
         *
         * [total] 是可分配的那段。不大于 0、NaN 或 Infinity 时不按拖动算，
         * 只夹取原比例——绝不能除崩。
         */
        fun dragged(fraction: Double, by: Double, total: Double): Double {
            if (total <= 0 || total.isNaN() || total.isInfinite()) {
                return clampFraction(fraction)
            }
            // The drag counts as a share of total: fraction 0.55 dragged by 30 over a total of 300
            // gives 0.65.
            return clampFraction(fraction + by / total)
        }

        /**
         * 等比字号系数。**一档是 1.1x**，负档取倒数。
         */
        fun fontScale(step: Int): Double {
            val s = clampFontStep(step)
            var r = 1.0
            // Built by repeated multiplication: step 2 gives 1.21, and step -2 gives 1/1.21, about
            // 0.826.
            repeat(kotlin.math.abs(s)) { r *= 1.1 }
            return if (s >= 0) r else 1.0 / r
        }

        /**
         * 捏合缩放倍率折算成要加到 [base] 上的档位：
         * log 以 [PINCH_STEP_RATIO] 为底的倍率，取整后夹取。
         *
         * 倍率 ≤ 0、NaN、Infinity 或折算结果过大：只返回夹取后的 [base]。
         */
        fun fontStepFrom(magnification: Double, base: Int): Int {
            // ln(0) is -Infinity and the log of a negative is NaN, and the next check catches
            // both; magnification 1.25 gives one step and 1.5625 about two.
            val steps = kotlin.math.ln(magnification) / kotlin.math.ln(PINCH_STEP_RATIO)
            if (steps.isNaN() || steps.isInfinite()) return clampFontStep(base)
            // A count of 1000 or more leaves base as it is rather than pinning it to a limit.
            if (kotlin.math.abs(steps) >= 1000) return clampFontStep(base)

            // 半档向远离零的方向取整；roundToInt() 会把 -0.5 取成 0。
            val rounded = if (steps >= 0) kotlin.math.floor(steps + 0.5)
                else kotlin.math.ceil(steps - 0.5)
            // Example: steps -0.5 rounds to ceil(-1.0) = -1, so base 0 gives -1, while +0.5 gives
            // +1.
            return clampFontStep(base + rounded.toInt())
        }
    }
}
