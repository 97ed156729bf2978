package dev.elrovel.core

/**
 * The top-level routes; [wire] is each route's wire value.
 */
enum class AppRoute(val wire: String) {
    /**
     * The wire string, not the constant name, identifies each route.
     */
    ONBOARDING("onboarding"),

    HOME("home"),
}
