package unified.vpn.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Hands each failed VPN start to the first of [handlers] that can handle it, and runs the start
 * that a handler schedules, through [startVpn] (request, reason), on a network change that suits it.
 */
class ReconnectService(
    context: Context,
    private val handlers: List<ReconnectExceptionHandler>,
    private val startVpn: (VpnSessionRequest, String) -> Unit
) {
    /** Tells whether a network change may run the pending start. */
    interface ReconnectNetworkFilter {
        fun shouldStartReconnect(connectionInfo: ConnectionInfo): Boolean
    }

    private class PendingStart(val request: VpnSessionRequest, val waitForInternet: Boolean, val reason: String,
                               val filter: ReconnectNetworkFilter)

    private var attempts = 0
    private var pendingStart: PendingStart? = null

    init {
        handlers.forEach { it.reconnectManager = this }
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    onNetworkChange(ConnectionInfoApi21(networkCapabilities))
                }
            })
    }

    /** Returns whether a handler took the error of this start. */
    @Synchronized
    fun onVpnStartError(
        request: VpnSessionRequest,
        credentials: CredentialsResponse?,
        exception: VpnException,
        state: VpnState
    ): Boolean {
        val handler = handlers.firstOrNull {
            it.canHandleException(request, credentials, exception, state, attempts)
        } ?: return false
        handler.handleException(request, credentials, exception, attempts++)
        return true
    }

    /** Schedules [request] for the next network change that is online. */
    fun scheduleVpnStartOnNetworkChange(request: VpnSessionRequest, reason: String, callback: CompletableCallback) {
        scheduleVpnStartOnNetworkChange(request, true, reason, object : ReconnectNetworkFilter {
            override fun shouldStartReconnect(connectionInfo: ConnectionInfo): Boolean = true
        }, callback)
    }

    /** Replaces the pending start with [request]. */
    @Synchronized
    fun scheduleVpnStartOnNetworkChange(
        request: VpnSessionRequest,
        waitForInternet: Boolean,
        reason: String,
        filter: ReconnectNetworkFilter,
        callback: CompletableCallback
    ) {
        pendingStart = PendingStart(request, waitForInternet, reason, filter)
        callback.complete()
    }

    @Synchronized
    private fun onNetworkChange(connectionInfo: ConnectionInfo) {
        val start = pendingStart ?: return
        if (start.filter.shouldStartReconnect(connectionInfo) && (!start.waitForInternet || connectionInfo.isOnline())) {
            pendingStart = null
            startVpn(start.request, start.reason)
        }
    }
}
