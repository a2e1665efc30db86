package com.galtedex.app

/**
 * Judges an OAID as a vendor returns it: blank or malformed is unavailable, an id of only zeros
 * means the user limited ad tracking, anything else is usable.
 */
internal object AdIdentifierPolicy {
    fun state(value: String?): AdIdentifierState {
        val id = value?.trim().orEmpty()
        return when {
            id.isEmpty() || id.length > 128 || id.any { it.isWhitespace() || it.isISOControl() } -> AdIdentifierState.UNAVAILABLE
            id.all { it == '0' || it == '-' } -> AdIdentifierState.RESTRICTED
            else -> AdIdentifierState.AVAILABLE
        }
    }

    /** The trimmed id when it is usable, else null. */
    fun accepted(value: String?): String? = value?.trim()?.takeIf { state(it) == AdIdentifierState.AVAILABLE }
}
