/*
 * Parses the organization policy out of an entitlement JSON response into an immutable value,
 * writes it back with toJson for storage, and restores it with fromStored. All three readers go
 * through fromPolicy, which checks each field on its own and falls back to the ALLOW_EVERYTHING
 * value for anything missing or malformed, so a bad field widens what is permitted rather than
 * narrowing it. isRestricted compares the whole data class against ALLOW_EVERYTHING, so a single
 * differing field is enough to count as restricted.
 */
package dev.elrovel.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The organization policy carried in the entitlement response, nested under [ENTITLEMENT_KEY].
 *
 * No entitlement at all, or one with no [ENTITLEMENT_KEY] object, parses to [ALLOW_EVERYTHING].
 *
 * A *field* that is absent or malformed falls back to privilege rather than to restriction:
 *   - `archiveRetentionDays` that cannot be used is treated as "apply no ceiling".
 *   - `allowedCallTypes` without a [PromptScenario] this build recognises yields the full set,
 *     rather than an empty one.
 *   - a flag without a usable boolean keeps the value of [ALLOW_EVERYTHING].
 */
public data class OrgPolicy(
    /** The allowed call types, in display order. */
    val allowedCallTypes: List<PromptScenario>,
    val summaryExport: Boolean,
    val followUpEmail: Boolean,
    val followUpTemplates: Boolean,
    /** Days to keep archived calls; `null` is no ceiling. Never less than 1 when parsed. */
    val archiveRetentionDays: Int?,
    val screenSharePrivacy: Boolean,
) {
    /** Whether anything differs from [ALLOW_EVERYTHING]. */
    public val isRestricted: Boolean get() = this != ALLOW_EVERYTHING

    /**
     * The policy as compact JSON, in the shape [fromPolicy] reads back.
     */
    public fun toJson(): String = buildJsonObject {
        // Call types are written by wire name in list order; fromPolicy maps the names back by
        // wire and re-sorts them into enum declaration order.
        putJsonArray("allowedCallTypes") {
            for (t in allowedCallTypes) add(JsonPrimitive(t.wire))
        }
        put("summaryExport", summaryExport)
        put("followUpEmail", followUpEmail)
        put("followUpTemplates", followUpTemplates)
        // A null retention is written as JSON null, which fromPolicy reads back as null because
        // longOrNull yields nothing for it, so "no ceiling" survives the round trip.
        put("archiveRetentionDays", archiveRetentionDays)
        put("screenSharePrivacy", screenSharePrivacy)
    }.toString()

    public companion object {
        /**
         * Key under which the org policy is nested in the entitlement response.
         */
        public const val ENTITLEMENT_KEY: String = "orgPolicy"

        /** A consumer with no profile: nothing is restricted. */
        public val ALLOW_EVERYTHING: OrgPolicy = OrgPolicy(
            allowedCallTypes = PromptScenario.entries,
            summaryExport = true,
            followUpEmail = true,
            followUpTemplates = true,
            archiveRetentionDays = null,
            screenSharePrivacy = true,
        )

        /**
         * The policy carried by an entitlement response. Tolerant down to nothing at all: no
         * entitlement, or one without an [ENTITLEMENT_KEY] object, is [ALLOW_EVERYTHING].
         */
        public fun fromEntitlement(entitlement: JsonElement?): OrgPolicy =
            fromPolicy((entitlement as? JsonObject)?.get(ENTITLEMENT_KEY))

        /**
         * The `orgPolicy` value itself. Fields this build does not know are ignored.
         */
        public fun fromPolicy(policy: JsonElement?): OrgPolicy {
            // Anything other than a JSON object, including null or an array, gives the permissive
            // default without looking at any field.
            val o = policy as? JsonObject ?: return ALLOW_EVERYTHING
            val base = ALLOW_EVERYTHING

            // A field that is absent or malformed keeps [default] rather than dropping a permission.
            fun JsonObject.flag(key: String, default: Boolean): Boolean {
                // Only an unquoted JSON literal counts: a quoted "true" is a string and keeps the
                // default, and toBooleanStrictOrNull accepts only exactly true or false, so a JSON
                // null also keeps the default.
                val p = this[key] as? JsonPrimitive ?: return default
                if (p.isString) return default
                return p.content.toBooleanStrictOrNull() ?: default
            }

            // Non-string elements and unknown wire names are dropped, then the survivors are
            // rebuilt from PromptScenario.entries, which removes duplicates and restores
            // declaration order; for example, the names of the second and first entries plus an
            // unknown name yield [first, second], and a list with no known name falls back to
            // every scenario.
            val types = (o["allowedCallTypes"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                ?.mapNotNull { name -> PromptScenario.entries.firstOrNull { it.wire == name } }
                ?.let { named -> PromptScenario.entries.filter { it in named } }
                ?.takeIf { it.isNotEmpty() }
                ?: base.allowedCallTypes
            // Retention must be an unquoted integer from 1 to Int.MAX_VALUE: 30 gives 30, while 0,
            // -5, a quoted "30", a fraction or a number past Int range all give null, meaning no
            // ceiling; reading as Long first keeps a large number from wrapping before the range
            // check.
            val retention = (o["archiveRetentionDays"] as? JsonPrimitive)
                ?.takeUnless(JsonPrimitive::isString)
                ?.longOrNull
                ?.takeIf { it in 1..Int.MAX_VALUE.toLong() }
                ?.toInt()
            return OrgPolicy(
                allowedCallTypes = types,
                summaryExport = o.flag("summaryExport", base.summaryExport),
                followUpEmail = o.flag("followUpEmail", base.followUpEmail),
                followUpTemplates = o.flag("followUpTemplates", base.followUpTemplates),
                archiveRetentionDays = retention,
                screenSharePrivacy = o.flag("screenSharePrivacy", base.screenSharePrivacy),
            )
        }

        /**
         * Re-reads what [toJson] wrote. A missing or unparseable value is [ALLOW_EVERYTHING].
         */
        public fun fromStored(raw: String?): OrgPolicy =
            raw?.let { runCatching { fromPolicy(Json.parseToJsonElement(it)) }.getOrNull() }
                ?: ALLOW_EVERYTHING
    }
}
