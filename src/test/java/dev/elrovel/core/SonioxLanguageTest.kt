/*
 * Tests that language codes resolve against the supported code table and that names come out in
 * the requested language. Codes that are not supported fall back: the peer language falls back to
 * the opposite of the app language, and the summary name falls back to the backticked code alone.
 */
package dev.elrovel.core

import dev.elrovel.core.archive.MeetingSummaryLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SonioxLanguageTest {
    @Test
    fun supportedCodesResolveAndUnknownOnesFallBack() {
        assertEquals("ja", PeerLanguage.resolve("ja", AppLanguage.EN))
        // "xx" is not supported, so resolve returns the same value as PeerLanguage.opposite for
        // the app language.
        assertEquals(PeerLanguage.opposite(AppLanguage.EN), PeerLanguage.resolve("xx", AppLanguage.EN))
        assertEquals("de", MeetingLanguage.resolve("de", AppLanguage.ZH))
        assertEquals("Japanese (`ja`)", MeetingSummaryLanguage.languageName("ja"))
        // A known code is shown with its English name and the code in backticks. An unknown code
        // is shown as the backticked code alone.
        assertEquals("`xx`", MeetingSummaryLanguage.languageName("xx"))
    }

    @Test
    fun namesComeInTheAskedLanguageAndCodesAreUnique() {
        // Converting the codes to a set checks that all 60 entries have distinct codes.
        assertEquals(60, SonioxLanguage.all.map { it.code }.toSet().size)
        assertEquals("German", SonioxLanguage.displayName("de", "en"))
        assertTrue(SonioxLanguage.displayName("de", "zh").startsWith("德"))
        assertEquals("Deutsch", SonioxLanguage.nativeDisplayName("de"))
        assertTrue(SonioxLanguage.all.none { it.englishName.isBlank() || it.englishName == it.code })
    }
}
