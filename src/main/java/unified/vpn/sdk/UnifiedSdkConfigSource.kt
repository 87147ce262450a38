package unified.vpn.sdk

/** The SDK settings that the app sets. */
class UnifiedSdkConfigSource {
    /** Makes every captive-portal check find a captive portal. */
    @Volatile
    var fakeCaptivePortal = false

    fun isFakeCaptivePortal(): Boolean = fakeCaptivePortal
}
