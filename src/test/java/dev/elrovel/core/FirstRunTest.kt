/*
 * Checks the first-run state machine, the gate order, and how the relay's entitlement becomes a
 * card route and an org policy. FirstRunFlow is immutable, so every call returns a new flow and
 * the tests reassign it step by step. Entitlements come from a MockWebServer reply or are built
 * directly. The policy parser, route resolver and drift healer are fed malformed or failing input
 * to show that they fall back instead of throwing.
 */
package dev.elrovel.core

import dev.elrovel.core.PromptCardModel.ChatRouting
import dev.elrovel.core.PromptCardModel.Refusal
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Test

class FirstRunTest {
    @Test
    fun aNewUserWalksTheFirstRunOnceAndBackStopsAtTheFloor() {
        // Signed out, launch shows no step; signing in opens consent, reported as step 1 of 4.
        var flow = FirstRunFlow(FirstRunSurface.MOBILE, completed = false).launch(signedIn = false)
        assertNull(flow.step)
        flow = flow.signIn()
        assertEquals(FirstRunStep.CONSENT, flow.step)
        assertEquals(1 to 4, flow.progress)
        flow = flow.next().next()
        assertEquals(FirstRunStep.PERMISSIONS, flow.step)
        // Finish is ignored at PERMISSIONS and returns an equal flow.
        assertEquals(flow, flow.finish())
        // Two steps back already reach consent, and the third back stays there instead of going
        // below it.
        flow = flow.back().back().back()
        assertEquals(FirstRunStep.CONSENT, flow.step)
        // The run was never completed, so closing and relaunching signed in resumes at consent.
        flow = flow.close().launch(signedIn = true)
        assertEquals(FirstRunStep.CONSENT, flow.step)
        flow = flow.next().next().next()
        // One more step would be DONE; finishing from this fourth step marks the flow completed,
        // after which launch shows nothing and signIn changes nothing.
        assertEquals(FirstRunStep.DONE, flow.next().step)
        flow = flow.finish()
        assertTrue(flow.completed)
        assertNull(flow.launch(signedIn = true).step)
        assertEquals(flow, flow.signIn())
    }

    @Test
    fun aSignedInUserWithoutARecordCountsAsDone() {
        // On desktop a signed-in launch with no completion record counts as done; reopen restarts
        // it, and after three steps it reports 4 of 5, one step more than mobile.
        val flow = FirstRunFlow(FirstRunSurface.DESKTOP, completed = false).launch(signedIn = true)
        assertEquals(true to null, flow.completed to flow.step)
        assertEquals(4 to 5, flow.reopen().next().next().next().progress)
    }

    @Test
    fun theGatesOpenInOrder() {
        // Token and consent default to passing values, so each call sets only the gates it moves.
        fun next(language: Boolean = true, token: String? = "reltok_x", consent: Boolean = true, declined: Boolean = false, started: Boolean = false) =
            GateChain.next(language, token, consent, declined, started)
        // The six argument sets, each one further along, yield GateStep.entries in declaration
        // order; a blank token counts as missing.
        assertEquals(GateStep.entries, listOf(next(language = false, token = null, consent = false), next(token = " ", consent = false),
            next(consent = false), next(consent = false, declined = true), next(declined = true), next(started = true)))
    }

    @Test
    fun theEntitlementFromTheRelayGivesTheCardRouteAndTheOrgPolicy() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(
            """{"plan":"team","chatUpstream":"DeepSeek","quota":{"tokens":{"limit":10,"used":4,"remaining":6}},
            "orgPolicy":{"allowedCallTypes":["support","sales","recruiting"],"summaryExport":false,"archiveRetentionDays":30,"future":1}}""",
        ))
        server.start()
        // The reply has a mixed-case upstream name and an extra policy field; the route keeps the
        // name as sent and the parser ignores the field.
        val entitlement = RelayClient(server.url("/"), "tok").getEntitlement()
        server.shutdown()
        assertEquals(ChatRouting("deepseek-v4-flash", "max_tokens", "DeepSeek"), PromptCardModel.routingFor(entitlement))
        val policy = entitlement.parsedOrgPolicy
        // The unrecognised call type is dropped, and the order differs from the reply's; the
        // stored JSON form reads back to an equal policy.
        assertEquals(listOf(PromptScenario.SALES, PromptScenario.SUPPORT), policy.allowedCallTypes)
        assertFalse(policy.summaryExport)
        assertEquals(30, policy.archiveRetentionDays)
        assertTrue(policy.isRestricted)
        assertEquals(policy, OrgPolicy.fromStored(policy.toJson()))
    }

    @Test
    fun malformedPolicyFieldsFallBackToPrivilege() {
        // The mixed list, the string false and the zero retention are each ignored and keep their
        // permissive defaults; only the well-typed followUpEmail false is applied.
        val policy = OrgPolicy.fromEntitlement(Json.parseToJsonElement(
            """{"orgPolicy":{"allowedCallTypes":["general",7],"summaryExport":"false","followUpEmail":false,"archiveRetentionDays":0}}""",
        ))
        assertEquals(OrgPolicy.ALLOW_EVERYTHING.copy(followUpEmail = false), policy)
        // A retention given as a string is dropped; a non-object orgPolicy or unparseable stored
        // JSON yields ALLOW_EVERYTHING.
        assertNull(OrgPolicy.fromPolicy(Json.parseToJsonElement("""{"archiveRetentionDays":"30"}""")).archiveRetentionDays)
        assertEquals(OrgPolicy.ALLOW_EVERYTHING, OrgPolicy.fromEntitlement(Json.parseToJsonElement("""{"orgPolicy":[]}""")))
        assertEquals(OrgPolicy.ALLOW_EVERYTHING, OrgPolicy.fromStored("{broken"))
    }

    @Test
    fun cardRoutingIsRefusedForUnknownDialectsMissingFieldsAndUnknownUpstreams() {
        fun resolve(upstream: String = "", model: String = "", key: String = "", dialect: String = "") =
            PromptCardModel.resolve(Entitlement(chatUpstream = upstream, promptCardModel = model, tokenLimitKey = key, chatDialect = dialect))
        // A foreign dialect is refused before anything else, an empty entitlement lacks fields,
        // and an unlisted upstream is refused with or without a model.
        assertEquals(listOf(Refusal.UNSUPPORTED_DIALECT, Refusal.MISSING_FIELDS, Refusal.UNKNOWN_UPSTREAM, Refusal.UNKNOWN_UPSTREAM),
            listOf(resolve("openai", "m", dialect = "anthropic"), resolve(" "), resolve("mistral"), resolve("mistral", model = "m")).map { it.refusal })
        // The dialect is trimmed and compared ignoring case, and this upstream takes
        // max_completion_tokens as its token-limit key.
        assertEquals(ChatRouting("m", "max_completion_tokens", "openai"), resolve("openai", "m", dialect = " OpenAI ").routing)
        // With no upstream, an explicit model and key are used, trimmed.
        assertEquals(ChatRouting("m", "k", ""), resolve(model = " m ", key = " k ").routing)
        // Known upstreams without a model still get a non-blank built-in model.
        for (upstream in listOf("openai", "anthropic")) assertTrue(resolve(upstream).routing!!.model.isNotBlank())
    }

    @Test
    fun upstreamDriftHealsOnlyOn404AndOnlyWhenTheRouteChanged() {
        val healer = UpstreamDriftHealer()
        val old = ChatRouting("old", "max_tokens", "deepseek")
        val fresh = Entitlement(chatUpstream = "deepseek", promptCardModel = "new")
        // Only a 404 heals; a 500, a refetch giving the same route, or a refetch that throws all
        // return null and leave the counters untouched.
        assertNull(healer.healAfterFailure("http-500", old) { fresh })
        assertNull(healer.healAfterFailure("http-404", old) { Entitlement(chatUpstream = "deepseek", promptCardModel = "old") })
        assertNull(healer.healAfterFailure("http-404", old) { error("offline") })
        assertEquals(0 to false, healer.healCount to healer.isHealing)
        var nested: ChatRouting? = old
        // A heal requested while another is running returns null, so the refetch cannot recurse
        // into itself.
        assertEquals("new", healer.healAfterFailure("http-404", old) {
            nested = healer.healAfterFailure("http-404", old) { fresh }
            fresh
        }?.model)
        assertNull(nested)
        // With no old route every refetch counts as a change; after the first heal two more
        // succeed and the fourth is refused, so one healer heals at most three times.
        repeat(2) { assertTrue(healer.healAfterFailure("http-404", null) { fresh } != null) }
        assertNull(healer.healAfterFailure("http-404", null) { fresh })
        // The error code is appended to the failure code for a 502 but not for a 404.
        assertEquals("http-502-upstream", UpstreamDriftHealer.failureCode(RelayException(502, null, "x", "upstream")))
        assertEquals("http-404", UpstreamDriftHealer.failureCode(404, "upstream"))
    }
}
