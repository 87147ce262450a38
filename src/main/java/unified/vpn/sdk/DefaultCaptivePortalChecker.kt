/*
 * Reads Android's capabilities of the active network on each call and reports exactly one outcome
 * to the callback. Null capabilities count as no portal, so the check completes.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Finds a captive portal where Android marks the active network as behind one. */
class DefaultCaptivePortalChecker : CaptivePortalChecker {
    override suspend fun checkCaptivePortal(context: Context, vpnRouter: VpnRouter?, callback: CompletableCallback) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true) {
            callback.error(CaptivePortalException())
        } else {
            callback.complete()
        }
    }
}
