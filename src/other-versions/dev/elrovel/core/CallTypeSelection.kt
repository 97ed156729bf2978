package dev.elrovel.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The call types the user has enabled, plus which one is picked by default.
 *
 * The default is **all on, Interview selected**.
 */
class CallTypeSelection private constructor(
    /** The offered call types, in wheel order, never empty. */
    val enabled: List<PromptScenario>,
    /** Always a member of [enabled]. */
    val defaultScenario: PromptScenario,
) {
    /** What the wheel offers when the [allowed] call types are offered, in wheel order. */
    fun offered(allowed: List<PromptScenario>): List<PromptScenario> {
        // Allowed types outside DISPLAY_ORDER are dropped here, and filtering the already-ordered
        // enabled list keeps wheel order.
        val ordered = inDisplayOrder(allowed)
        val mine = enabled.filter { it in ordered }
        // None of the enabled call types is allowed: fall back rather than leave an empty wheel.
        return mine.ifEmpty { ordered.ifEmpty { DISPLAY_ORDER } }
    }

    /** The call type actually picked among [allowed], honouring the [stored] wire value. */
    fun effective(stored: String?, allowed: List<PromptScenario>): PromptScenario {
        val ordered = offered(allowed)
        return when {
            // A stored wire value wins only if it names a call type on this wheel. An unknown or
            // disallowed value falls through to the default.
            stored != null && PromptScenario.entries.firstOrNull { it.wire == stored }
                ?.let { it in ordered } == true ->
                PromptScenario.entries.first { it.wire == stored }
            // The default can be off the wheel when allowed excludes it; then the first offered
            // type is picked.
            defaultScenario in ordered -> defaultScenario
            else -> ordered.firstOrNull() ?: PromptScenario.INTERVIEW
        }
    }

    /**
     * Returns null when the change is refused. If the default is switched off, of() moves it to
     * the first remaining type.
     */
    fun toggling(scenario: PromptScenario): CallTypeSelection? =
        if (scenario in enabled) {
            // Removing the last call type would leave an empty wheel, so the change is refused.
            val remaining = enabled.filterNot { it == scenario }
            when {
                remaining.isEmpty() -> null
                else -> of(remaining, defaultScenario)
            }
        } else {
            // Goes through of() so the added type lands in wheel order, not at the end.
            of(enabled + scenario, defaultScenario)
        }

    /**
     * Picking a default also switches it on, so the default always stays enabled.
     */
    fun settingDefault(scenario: PromptScenario): CallTypeSelection =
        of(if (scenario in enabled) enabled else enabled + scenario, scenario)

    /** `{"enabled": ["interview", ...], "default": "interview"}`. */
    fun encoded(): String = buildJsonObject {
        putJsonArray("enabled") { enabled.forEach { add(JsonPrimitive(it.wire)) } }
        put("default", defaultScenario.wire)
    }.toString()

    /**
     * Compared by value, so two selections built from the same arguments are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is CallTypeSelection && other.enabled == enabled &&
            other.defaultScenario == defaultScenario

    override fun hashCode(): Int = 31 * enabled.hashCode() + defaultScenario.hashCode()

    override fun toString(): String = "CallTypeSelection(enabled=$enabled, default=$defaultScenario)"

    companion object {
        const val STORAGE_KEY = "moqi.callTypes.v1"

        /** The pickable call types, in wheel order. */
        val DISPLAY_ORDER = listOf(
            PromptScenario.INTERVIEW,
            PromptScenario.RECRUITING,
            PromptScenario.SALES,
            PromptScenario.SUPPORT,
            PromptScenario.GENERAL,
        )

        /** Every call type on, Interview picked. */
        val DEFAULT = of(DISPLAY_ORDER, defaultScenario = PromptScenario.INTERVIEW)

        /** The [scenarios] that are in [DISPLAY_ORDER], sorted into that order. */
        fun inDisplayOrder(scenarios: Collection<PromptScenario>): List<PromptScenario> =
            DISPLAY_ORDER.filter { it in scenarios }

        /** Builds a selection that satisfies both invariants, whatever the arguments are. */
        fun of(enabled: Collection<PromptScenario>, defaultScenario: PromptScenario): CallTypeSelection {
            // Drops types outside DISPLAY_ORDER and duplicates. For example, of([GENERAL, SALES,
            // SALES], SUPPORT) gives enabled [SALES, GENERAL] with default SALES.
            val ordered = inDisplayOrder(enabled)
            return CallTypeSelection(
                enabled = ordered.ifEmpty { DISPLAY_ORDER },
                defaultScenario = when {
                    // With nothing usable, this is the same as DEFAULT: all on, Interview picked.
                    ordered.isEmpty() -> PromptScenario.INTERVIEW
                    defaultScenario in ordered -> defaultScenario
                    else -> ordered.first()
                },
            )
        }

        /** Tolerant load: anything unreadable is [DEFAULT], never a trap or an empty wheel. */
        fun decode(raw: String?): CallTypeSelection {
            if (raw == null) return DEFAULT
            val obj = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return DEFAULT
            // A missing key makes getValue throw; runCatching turns that, or a non-array, into
            // DEFAULT.
            val enabled = runCatching { obj.getValue("enabled").jsonArray }.getOrNull()
                ?.mapNotNull { element ->
                    val wire = (element as? JsonPrimitive)?.takeIf { it.isString }?.content
                    // Unknown or non-string entries are skipped rather than failing the whole
                    // load.
                    PromptScenario.entries.firstOrNull { it.wire == wire }
                }
                ?: return DEFAULT
            // Every entry was unreadable, so the wheel falls back to all on.
            if (enabled.isEmpty()) return DEFAULT
            val defaultWire = (obj["default"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: return DEFAULT
            val default = PromptScenario.entries.firstOrNull { it.wire == defaultWire }
            // A default string naming no known type falls back to the first enabled one, unlike a
            // missing default, which gives DEFAULT.
            return of(enabled, default ?: enabled.first())
        }
    }
}
