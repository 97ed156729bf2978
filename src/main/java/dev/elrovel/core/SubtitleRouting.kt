package dev.elrovel.core

/**
 * 字幕路由结构。
 */
sealed interface SubtitleRouting {
    /** 单语向(如 ZH→EN):只译一种语言。 */
    data class OneWay(val target: String) : SubtitleRouting

    /** 双语向(如 ZH↔EN):两种语言。 */
    data class Pair(val languageA: String, val languageB: String) : SubtitleRouting
}
