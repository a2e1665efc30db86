/*
 * Holds ad SDK settings; supports allows a format only when enabled is true, appId is non-blank
 * and placement returns a non-blank id.
 */
package com.galtedex.app

/**
 * Ad SDK configuration with a placement id per ad format.
 */
data class SdkAdConfiguration(
    val enabled: Boolean,
    val appId: String,
    val placements: Map<AdFormat, String> = emptyMap(),
    val revision: String = "bundled",
    val ttlSeconds: Int = 900,
    val environment: String = "production",
) {
    val provider: String get() = "gromore"
    val splashId: String get() = placement(AdFormat.SPLASH)

    /**
     * A format missing from placements yields an empty string, never null.
     */
    fun placement(format: AdFormat): String = placements[format].orEmpty()

    fun supports(format: AdFormat): Boolean =
        enabled && appId.isNotBlank() && placement(format).isNotBlank()

    /**
     * Leaves appId and placements out of the printed form.
     */
    override fun toString(): String =
        "SdkAdConfiguration(enabled=$enabled, revision=$revision)"
}
