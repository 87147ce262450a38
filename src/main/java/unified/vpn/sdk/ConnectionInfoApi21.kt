package unified.vpn.sdk

import android.net.NetworkCapabilities

/** [ConnectionInfo] from Android's capabilities of the network; online once Android validated it. */
class ConnectionInfoApi21(private val networkCapabilities: NetworkCapabilities?) : ConnectionInfo {
    fun getNetworkCapabilities(): NetworkCapabilities? = networkCapabilities

    override fun isOnline(): Boolean =
        networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
}
