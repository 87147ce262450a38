package unified.vpn.sdk

import android.os.Parcel
import android.os.Parcelable

/**
 * Decides whether a failed VPN start may be retried, up to an attempt limit, and schedules the
 * retry through [reconnectManager].
 */
abstract class ReconnectExceptionHandler(private val reconnectionAttemptLimit: Int) : Parcelable {
    /** The service that holds this handler; it sets itself here. */
    lateinit var reconnectManager: ReconnectService

    constructor(parcel: Parcel) : this(parcel.readInt())

    open fun canHandleException(
        vpnStartArguments: VpnSessionRequest,
        lastStartCredentials: CredentialsResponse?,
        vpnException: VpnException,
        vpnState: VpnState,
        attemptNumber: Int
    ): Boolean {
        return attemptNumber < reconnectionAttemptLimit
    }

    abstract fun handleException(
        arguments: VpnSessionRequest,
        lastStartCredentials: CredentialsResponse?,
        vpnException: VpnException,
        attemptNumber: Int
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(reconnectionAttemptLimit)
    }

    override fun describeContents(): Int = 0
}
