package unified.vpn.sdk

import android.content.Context

/** Checks whether the device's network is behind a captive portal. */
interface CaptivePortalChecker {
    /** Calls `error(CaptivePortalException)` on [callback] when it is, else `complete()`. */
    suspend fun checkCaptivePortal(context: Context, vpnRouter: VpnRouter?, callback: CompletableCallback)
}
