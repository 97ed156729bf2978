package dev.elrovel.core

/** Everything the onboarding main-use page needs to render. */
data class MainUsePageState(
    val title: String,
    val body: String,
    val options: List<MainUseRowState.Option>,
    val canContinue: Boolean,
)
