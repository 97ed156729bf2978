@file:JvmName("MainUseKt")

package dev.elrovel.core

/**
 * Applies [use]'s default Call Type onto this selection via [CallTypeSelection.settingDefault]. Returns
 * null when the use has no Call Type ([MainUse.OTHER]) or that Call Type is not permitted.
 */
fun CallTypeSelection.applyingMainUse(use: MainUse, allowed: List<PromptScenario>): CallTypeSelection? {
    // Null means the selection is left as is. settingDefault is reached only for a permitted Call
    // Type.
    val callType = use.callTypeToSetAsDefault(allowed) ?: return null
    return settingDefault(callType)
}
