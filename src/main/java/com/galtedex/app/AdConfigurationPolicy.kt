/*
 * Validates a configuration map field by field and chooses between a cached configuration and the
 * bundled one. decode returns null as soon as any rule fails, so a partly valid payload is never
 * used. choose applies the configuration's own TTL to the time it was saved.
 */
package com.galtedex.app

object AdConfigurationPolicy {
    fun decode(
        fields: Map<String, Any?>,
        packageName: String,
        clientKey: String,
        allowTest: Boolean = false,
    ): SdkAdConfiguration? {
        if (fields["schemaVersion"] != 4 || fields["provider"] != "gromore") return null
        if (fields["packageName"] != packageName || fields["clientKey"] != clientKey) return null
        val environment = fields["environment"] as? String ?: return null
        // Only production passes unless allowTest is set; parse leaves allowTest at its false
        // default.
        if (environment != "production" && !(allowTest && environment == "test")) return null

        val enabled = fields["enabled"] as? Boolean ?: return null
        val revision = fields["revision"] as? String ?: return null
        if (!revision.matches(Regex("[A-Za-z0-9._-]{1,64}"))) return null
        val ttl = (fields["ttlSeconds"] as? Int ?: return null).takeIf { it in 60..86_400 } ?: return null

        // 远端配置不允许下发非空的 appKey。
        if (fields["appKey"] != null && fields["appKey"] != "") return null
        val appId = if (fields.containsKey("appId")) fields["appId"] as? String ?: return null else ""
        // && binds tighter than ||, so this rejects an appId with non-digits or more than 12
        // digits, and also an enabled configuration with no appId.
        if (!appId.matches(Regex("[0-9]{0,12}")) || enabled && appId.isEmpty()) return null

        val placements = buildMap<AdFormat, String> {
            AdFormat.entries.forEach { format ->
                val identifier = if (fields.containsKey(format.field)) fields[format.field] as? String ?: return null else ""
                if (!identifier.matches(Regex("[0-9]{0,32}"))) return null
                if (identifier.isNotEmpty()) put(format, identifier)
            }
        }
        if (enabled && placements.isEmpty()) return null
        return SdkAdConfiguration(enabled, appId, placements.toMap(), revision, ttl, environment)
    }

    fun choose(
        cached: SdkAdConfiguration?,
        savedAt: Long,
        now: Long,
        bundled: SdkAdConfiguration,
    ): SdkAdConfiguration {
        if (cached == null) return bundled
        // A disabled cache never expires. Otherwise the save time must be set and not in the
        // future, e.g. ttl 600 with savedAt 1,000,000 and now 1,500,000 gives an age of 500,000
        // ms, within 600,000, so the cached configuration is kept.
        val fresh = !cached.enabled || savedAt > 0 && now >= savedAt && now - savedAt <= cached.ttlSeconds * 1_000L
        return if (fresh) cached else bundled
    }
}
