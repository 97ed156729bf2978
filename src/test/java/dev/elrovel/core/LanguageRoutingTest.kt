/*
 * Checks how subtitles move between languages. PeerLanguageSwitchDetector counts final utterances
 * in a third language and, once a streak is reached, names it so nextRoute can swap the peer side
 * of a two-way route. toTranslatedLine files a line's original and translation under language keys
 * for a two-way pair or a one-way target.
 */
package dev.elrovel.core

import dev.elrovel.core.SonioxTranslationMode.OneWay
import dev.elrovel.core.SonioxTranslationMode.TwoWay
import org.junit.Assert.*
import org.junit.Test

class LanguageRoutingTest {
    /**
     * Every test line is final and from speaker 1; only the text, the translation and the source
     * language vary.
     */
    private fun line(text: String, translation: String?, source: String?) =
        SubtitleLine(text, translation, "1", isFinal = true, sourceLanguage = source)

    @Test
    fun aPeerSpeakingAThirdLanguageTwiceReroutesTheSession() {
        val detector = PeerLanguageSwitchDetector()
        // The peer keeps en, a peer equal to the app language also resolves to en, and with no
        // meeting language the app's zh is used.
        val route = TwoWay(PeerLanguage.resolve("en", AppLanguage.ZH), MeetingLanguage.resolve(null, AppLanguage.ZH))
        assertEquals(TwoWay("en", "zh"), route)
        assertEquals("en", PeerLanguage.resolve("zh", AppLanguage.ZH))
        // Non-final results are ignored and a repeated utterance id counts once, so only u2
        // completes the default streak of two; the streak then starts over.
        assertNull(detector.observe("u1", "fr", isFinal = false, mode = route))
        assertNull(detector.observe("u1", "fr", isFinal = true, mode = route))
        assertNull(detector.observe("u1", "fr", isFinal = true, mode = route))
        val switched = detector.observe("u2", "fr", isFinal = true, mode = route)
        assertEquals("fr", switched)
        // The switch replaces the peer side and keeps the meeting side.
        assertEquals(TwoWay("fr", "zh"), PeerLanguageSwitchDetector.nextRoute(route, switched!!))
        assertNull(detector.observe("u3", "fr", isFinal = true, mode = route))
    }

    @Test
    fun routeLanguagesAndOtherLanguagesResetTheStreak() {
        val route = TwoWay("pt", "zh")
        val detector = PeerLanguageSwitchDetector()
        assertNull(detector.observe("1", "de", true, route))
        assertNull(detector.observe("2", "pt-BR", true, route))
        assertNull(detector.observe("3", "de", true, route))
        assertNull(detector.observe("4", "ja", true, route))
        assertEquals("ja", detector.observe("5", "ja", true, route))
        // One-way routes and lines with no detected language never switch.
        assertNull(detector.observe("6", "ja", true, OneWay("zh")))
        assertNull(detector.observe("7", null, true, route))
        detector.reset()
        // With a zero threshold the first third-language line switches at once.
        assertEquals("de", PeerLanguageSwitchDetector(threshold = 0).observe("1", "de", true, route))
        // nextRoute refuses the meeting's own language and one-way routes; canonicalize returns
        // its input when given no known list.
        assertNull(PeerLanguageSwitchDetector.nextRoute(route, "zh"))
        assertNull(PeerLanguageSwitchDetector.nextRoute(OneWay("zh"), "de"))
        assertEquals("pt-BR", PeerLanguageSwitchDetector.canonicalize("pt-BR", emptyList()))
    }

    @Test
    fun twoWayLinesFileTheOriginalUnderItsLanguageAndTheTranslationOpposite() {
        val pair = SubtitleRouting.Pair("zh", "en")
        // The original goes under its detected language and the translation under the other pair
        // language; with none detected the original is filed under zh, and a third language keeps
        // its own key with the translation under zh.
        assertEquals(mapOf("en" to "Hi", "zh" to "嗨"), line("Hi", "嗨", "en").toTranslatedLine("a", pair).textByLanguage)
        assertEquals(mapOf("zh" to "嗨", "en" to "Hi"), line("嗨", "Hi", null).toTranslatedLine("a", pair).textByLanguage)
        assertEquals(mapOf("ja" to "やあ", "zh" to "嗨"), line("やあ", "嗨", "ja").toTranslatedLine("a", pair).textByLanguage)
        // A blank translation is dropped, not stored, while the speaker is kept.
        val blank = line("Hi", " ", "en").toTranslatedLine("b", pair)
        assertEquals(mapOf("en" to "Hi"), blank.textByLanguage)
        assertEquals("1", blank.speaker)
        assertNull(blank.textIn("zh"))
    }

    @Test
    fun oneWayLinesPutTheTranslationUnderTheTarget() {
        val toZh = SubtitleRouting.OneWay("zh")
        // The translation goes under the target; when the source already is the target the
        // translation replaces the original, and with no translation the original is filed under
        // the target, or under its own language when that is known.
        assertEquals(mapOf("zh" to "你好", "en" to "Hello"), line("Hello", "你好", "en").toTranslatedLine("a", toZh).textByLanguage)
        assertEquals(mapOf("zh" to "你好"), line("你好啊", "你好", "zh").toTranslatedLine("a", toZh).textByLanguage)
        assertEquals(mapOf("zh" to "原文"), line("原文", null, null).toTranslatedLine("a", toZh).textByLanguage)
        assertEquals(mapOf("de" to "Hallo"), line("Hallo", "", "de").toTranslatedLine("a", toZh).textByLanguage)
    }
}
