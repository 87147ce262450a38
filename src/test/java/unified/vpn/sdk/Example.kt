/*
 * Runs one app flow end to end with a ReconnectService holding three handlers. A captive-portal
 * check on a network flagged as captive hands its error to the service. A transport error with
 * configs left to rotate follows, and after each error a simulated network change may run the
 * start that was scheduled. Results are printed, not asserted.
 */
package unified.vpn.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What an app's VPN service does with the library; Robolectric gives the network changes. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(connectivityManager)
        val network = connectivityManager.activeNetwork!!
        // Order matters, because onVpnStartError gives each error to the first handler whose
        // canHandleException accepts it. The lambda only prints the start it is given.
        val service = ReconnectService(context, listOf(CaptivePortalReconnectionHandler(3),
            SdkConfigRotatorExceptionHandler(3), TransportFallbackHandler(SwitcherParametersReader()))) { request, reason ->
            println("start: ${request.sessionConfig.transport}, config ${request.config}, $reason")
        }
        val request = VpnSessionRequest(SessionConfig("hydra", listOf("hydra", "wireguard")))
        // Sends a validated-network change to every callback the shadow holds, including the one
        // ReconnectService registered in its init.
        fun networkChange() = connectivity.networkCallbacks
            .forEach { it.onCapabilitiesChanged(network, capabilities(NET_CAPABILITY_VALIDATED)) }

        // Flags the active network as captive, so the check takes its error branch and passes the
        // exception to the service.
        connectivity.setNetworkCapabilities(network, capabilities(NET_CAPABILITY_CAPTIVE_PORTAL))
        runBlocking {
            SDKCaptivePortalChecker().checkCaptivePortal(context, null, object : CompletableCallback {
                override fun complete() = println("check: free network")

                override fun error(e: VpnException) =
                    println("check: $e, handled ${service.onVpnStartError(request, null, e, VpnState.IDLE)}")
            })
        }
        // The change carries only VALIDATED and no portal, so a start left pending by the
        // captive-portal error may run here.
        networkChange()
        val credentials = CredentialsResponse(listOf("c1", "c2", "c3"), "c1")
        // The credentials used c1, so c2 and c3 remain. The service's shared attempt counter is
        // already 1 if the first error was taken.
        println("transport error handled ${service.onVpnStartError(request, credentials, VpnTransportException(true), VpnState.IDLE)}")
        networkChange()
    }
}
