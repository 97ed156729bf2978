/*
 * Tests ConsentGate, which keeps the user's agreement in a JSON file tied to the consent text's
 * version. It also tests ConsentCorpus.load, which refuses a disclosure for the wrong scope or
 * version or with no items.
 */
package dev.elrovel.core

import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ConsentTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun agreeingIsRecordedUntilTheDisclosureChangesOrIsRevoked() {
        val record = File(tmp.root, "files/consent.json")
        val gate = ConsentGate(record)
        assertFalse(gate.isConsentGiven())
        gate.grant(1_000)
        assertTrue(gate.isConsentGiven())
        // A new gate on the same file sees the grant, so the grant is read from disk; a gate given
        // a corpus with another version does not see it.
        assertTrue(ConsentGate(record).isConsentGiven())
        assertTrue(record.readText().contains(ConsentCorpus.shared.version))
        assertFalse(ConsentGate(record, ConsentCorpus.shared.copy(version = "aside-consent-next")).isConsentGiven())
        record.writeText("{broken")
        // Unreadable JSON reads as no consent rather than throwing.
        assertFalse(gate.isConsentGiven())
        gate.grant(2_000)
        gate.revoke()
        assertFalse(gate.isConsentGiven())
    }

    @Test
    fun aCorpusForAnotherScopeOrVersionOrWithoutItemsIsRefused() {
        fun load(scope: String, version: String, items: String) = runCatching {
            ConsentCorpus.load(
                """{"scope":"$scope","version":"$version","headline":{"zh":"h","en":"h"},"lede":{"zh":"l","en":"l"},
                "acknowledge":{"zh":"a","en":"a"},"items":$items,"extra":true}""".byteInputStream(),
            )
        }
        val item = """[{"title":{"zh":"t","en":"t"},"lines":[{"zh":"x","en":"x"}]}]"""
        assertEquals("aside-consent-9", load("mobile", "aside-consent-9", item).getOrThrow().version)
        // Only scope 'mobile', a version like 'aside-consent-9' and a non-empty item list load;
        // the unknown 'extra' key is accepted.
        assertTrue(listOf(load("desktop", "aside-consent-9", item), load("mobile", "consent-9", item), load("mobile", "aside-consent-9", "[]")).all { it.isFailure })
    }
}
