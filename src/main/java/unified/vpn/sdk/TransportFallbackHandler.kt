/*
 * Moves a VPN session that failed to start on to the next transport in its configured fallback
 * list, then queues a new start for the next network change. canHandleException and
 * handleException each read the session config through the parameters reader and look up the
 * current transport's position in the fallback list. The first decides whether a later entry
 * exists; the second copies the request with that entry and passes it to reconnectManager. The
 * reader is either passed in or, after unparceling, fetched from DepsLocator.
 */
package unified.vpn.sdk

import android.os.Parcel
import android.os.Parcelable

class TransportFallbackHandler : ReconnectExceptionHandler {
    private val startHelper: SwitcherParametersReader

    constructor(startHelper: SwitcherParametersReader) : super(3) {
        this.startHelper = startHelper
    }

    /**
     * The parcel does not hold the reader, so a restored handler gets it from DepsLocator.
     */
    constructor(parcel: Parcel) : super(parcel) {
        startHelper = DepsLocator.instance()
            .provide(SwitcherParametersReader::class.java)
    }

    override fun canHandleException(
        vpnStartArguments: VpnSessionRequest,
        lastStartCredentials: CredentialsResponse?,
        vpnException: VpnException,
        vpnState: VpnState,
        attemptNumber: Int
    ): Boolean {
        val config = startHelper.readSessionRequest(vpnStartArguments)

        // Connected or paused sessions and the filtered exception types are never handled,
        // whatever the fallback list holds.
        return !(vpnState == VpnState.CONNECTED || vpnState == VpnState.PAUSED || filterException(
            vpnException
        )) && run {
            val transport = config.sessionConfig.transport
            val transports = config.sessionConfig.transportFallbacks
            // Gives -1 when the current transport is not in the list, so any non-empty list then
            // counts as having a next entry. For [a, b, c], current b gives 1 < 2 (true) and
            // current c gives 2 (false).
            val curIndex = transports.indexOf(transport)

            transports.isNotEmpty() && curIndex < transports.size - 1
        }
    }

    private fun filterException(exception: VpnException): Boolean {
        return exception is GenericPermissionException ||
                exception is ConnectionCancelledException ||
                exception is StopCancelledException ||
                exception is WrongStateException
    }

    override fun handleException(
        arguments: VpnSessionRequest,
        lastStartCredentials: CredentialsResponse?,
        vpnException: VpnException,
        attemptNumber: Int
    ) {
        var nextStart = arguments
        val config = startHelper.readSessionRequest(nextStart)

        val transport = config.sessionConfig.transport
        val transports = config.sessionConfig.transportFallbacks
        var curIndex = transports.indexOf(transport)

        // Switch to the next transport in the fallback list, if there is one
        if (transports.isNotEmpty() && curIndex < transports.size - 1) {
            // Pre-increment takes the following entry, or entry 0 when the index was -1.
            val newTransport = transports[++curIndex]
            val newConfig = config.sessionConfig
                .edit()
                .withTransport(newTransport)
                .build()
            nextStart = startHelper.copyVpnSessionRequest(nextStart, sessionConfig = newConfig)
        }

        // Runs even when no switch happened, rescheduling the unchanged request.
        reconnectManager.scheduleVpnStartOnNetworkChange(
            nextStart,
            "a_reconnect",
            CompletableCallback.EMPTY
        )
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransportFallbackHandler> =
            object : Parcelable.Creator<TransportFallbackHandler> {
                override fun createFromParcel(parcel: Parcel): TransportFallbackHandler {
                    return TransportFallbackHandler(parcel)
                }

                override fun newArray(size: Int): Array<TransportFallbackHandler?> {
                    // A negative size yields an empty array instead of throwing.
                    return arrayOfNulls(size.coerceAtLeast(0))
                }
            }
    }
}
