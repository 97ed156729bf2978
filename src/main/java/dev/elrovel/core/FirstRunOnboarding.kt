package dev.elrovel.core

/** Org policy parsed from [Entitlement.orgPolicy]. */
val Entitlement.parsedOrgPolicy: OrgPolicy get() = OrgPolicy.fromPolicy(orgPolicy)

/** Display name of this language, in the [ui] language. */
fun AppLanguage.nameIn(ui: AppLanguage): String =
    (if (this == AppLanguage.ZH) OnboardingCopy.languageNameZh else OnboardingCopy.languageNameEn).get(ui)
