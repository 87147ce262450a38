/*
 * Decides whether a failed VPN start can be retried with another configuration and, if it can,
 * schedules that retry. The check adds two conditions to the base reconnect handler's verdict: the
 * last credentials must yield config holders with a next entry, and transport errors must permit
 * rotation. Handling copies the session request with that next holder and queues it to start on a
 * network change.
 */
package unified.vpn.sdk

import android.os.Parcel
import android.os.Parcelable

class SdkConfigRotatorExceptionHandler : ReconnectExceptionHandler {

    private val startHelper: SwitcherParametersReader

    constructor(reconnectionAttemptLimit: Int) : super(reconnectionAttemptLimit) {
        // The reader comes from the dependency locator in both constructors, so an instance
        // rebuilt from a parcel gets it the same way.
        startHelper = DepsLocator.instance().provide(SwitcherParametersReader::class.java)
    }

    constructor(parcel: Parcel) : super(parcel) {
        startHelper = DepsLocator.instance().provide(SwitcherParametersReader::class.java)
    }

    private fun canHandleError(vpnException: VpnException): Boolean {
        // Only transport errors can refuse rotation; any other VpnException counts as rotatable.
        return if (vpnException is VpnTransportException) {
            vpnException.canRotateConfig()
        } else {
            true
        }
    }

    override fun canHandleException(
        vpnStartArguments: VpnSessionRequest,
        lastStartCredentials: CredentialsResponse?,
        vpnException: VpnException,
        vpnState: VpnState,
        attemptNumber: Int
    ): Boolean {
        val couldHandleException = super.canHandleException(vpnStartArguments, lastStartCredentials,
            vpnException, vpnState, attemptNumber)
        // With no credentials from the last start there is nothing to rotate, so this returns
        // false even when the base check allows another attempt.
        if (lastStartCredentials != null) {
            val configHolders = startHelper.getConfigHolders(lastStartCredentials)
            if (configHolders != null) {
                val next = configHolders.next()
                // All three must hold: if the base allows the attempt but next is null, the result
                // is false.
                return next != null && canHandleError(vpnException) &&
                        couldHandleException
            }
        }
        return false
    }

    // Reconnects with the next config holder once the network changes.
    override fun handleException(
        arguments: VpnSessionRequest,
        lastStartCredentials: CredentialsResponse?,
        vpnException: VpnException,
        attemptNumber: Int
    ) {
        if (lastStartCredentials != null) {
            val configHolders = startHelper.getConfigHolders(lastStartCredentials)
            if (configHolders != null) {
                val next = configHolders.next()
                reconnectManager.scheduleVpnStartOnNetworkChange(
                    startHelper.copyVpnSessionRequest(arguments, next),
                    "a_reconnect",
                    CompletableCallback.EMPTY
                )
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SdkConfigRotatorExceptionHandler?> =
            object : Parcelable.Creator<SdkConfigRotatorExceptionHandler?> {
                override fun createFromParcel(parcel: Parcel): SdkConfigRotatorExceptionHandler? {
                    return SdkConfigRotatorExceptionHandler(parcel)
                }

                override fun newArray(size: Int): Array<SdkConfigRotatorExceptionHandler?> {
                    // Negative sizes are clamped to zero because arrayOfNulls throws on a negative
                    // size.
                    return arrayOfNulls(size.coerceAtLeast(0))
                }
            }
    }
}
