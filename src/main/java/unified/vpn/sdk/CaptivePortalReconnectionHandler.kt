package unified.vpn.sdk

import android.net.NetworkCapabilities
import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

/**
 * Обработчик переподключения при возникновении исключения CaptivePortalException.
 * Сразу после обработки исключения, ReconnectService ожидает подключение к интернету и затем
 * стартует VPN протокол. Если после старта VPN протокола CaptivePortal опять возникнет, то
 * будет вызван этот обработчик
 * */
class CaptivePortalReconnectionHandler : ReconnectExceptionHandler {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CaptivePortalReconnectionHandler> =
            object : Parcelable.Creator<CaptivePortalReconnectionHandler> {
                override fun createFromParcel(source: Parcel): CaptivePortalReconnectionHandler {
                    return CaptivePortalReconnectionHandler(source)
                }

                override fun newArray(size: Int): Array<CaptivePortalReconnectionHandler?> {
                    return arrayOfNulls(size)
                }
            }
    }

    constructor(reconnectionAttemptLimit: Int) : super(reconnectionAttemptLimit) {}
    constructor(parcel: Parcel) : super(parcel)

    /**
     * Переподключаем VPN только в случае CaptivePortalException
     * */
    override fun canHandleException(
        vpnStartArguments: VpnSessionRequest,
        lastStartCredentials: CredentialsResponse?,
        vpnException: VpnException,
        vpnState: VpnState,
        attemptNumber: Int
    ): Boolean {
        return super.canHandleException(vpnStartArguments, lastStartCredentials, vpnException, vpnState, attemptNumber)
                && vpnException is CaptivePortalException
    }

    /**
     * Планирует старт VPN при смене сети, когда сеть перестанет находиться за captive portal
     * */
    override fun handleException(
        arguments: VpnSessionRequest,
        lastStartCredentials: CredentialsResponse?,
        vpnException: VpnException,
        attemptNumber: Int
    ) {
        reconnectManager.scheduleVpnStartOnNetworkChange(arguments,
            false,
            "a_reconnect",
            object : ReconnectService.ReconnectNetworkFilter {
                override fun shouldStartReconnect(connectionInfo: ConnectionInfo): Boolean {
                    val connectionInfoApi21: ConnectionInfoApi21 = connectionInfo as ConnectionInfoApi21
                    val networkCapabilities: NetworkCapabilities? = connectionInfoApi21.getNetworkCapabilities()
                    return networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
                }
            },
            CompletableCallback.EMPTY
        )
    }
}
