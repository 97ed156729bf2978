/*
 * Enumerates the first-run stages, each paired with a fixed wire string.
 */
package dev.elrovel.core

/** One presented first-run stage. */
enum class FirstRunStep(val wire: String) {
    CONSENT("consent"),
    MAIN_USE("mainUse"),
    PERMISSIONS("permissions"),
    MATERIALS("materials"),
    DONE("done");
}
