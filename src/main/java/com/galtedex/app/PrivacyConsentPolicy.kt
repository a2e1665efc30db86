package com.galtedex.app

internal object PrivacyConsentPolicy {
    const val UNDECIDED = 0
    const val ENABLED = 1
    const val DISABLED = 2

    /**
     * Resolves the persisted privacy choice for a launch. A valid explicit
     * choice wins; otherwise a legacy refusal disables, stored defaults
     * enable, and anything else stays undecided.
     */
    fun decision(
        stored: Int?,
        legacyRefused: Boolean,
        defaultsEnabled: Boolean,
    ): Int = when {
        // Stored values other than ENABLED or DISABLED, including UNDECIDED, fall through to the
        // legacy and default checks.
        stored != null && hasAdChoice(stored) -> stored
        legacyRefused -> DISABLED
        defaultsEnabled -> ENABLED
        else -> UNDECIDED
    }

    /**
     * Defaults apply only when configured and no explicit choice exists yet.
     */
    fun shouldEnableDefaults(decision: Int, configured: Boolean): Boolean =
        configured && !hasAdChoice(decision)

    /**
     * A missing setting counts as personalized.
     */
    fun personalized(stored: Boolean?): Boolean = stored ?: true

    fun hasAdChoice(decision: Int): Boolean =
        decision == ENABLED || decision == DISABLED
}
