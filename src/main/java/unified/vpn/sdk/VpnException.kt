package unified.vpn.sdk

/** Why a VPN start failed; the subclasses below tell the kind. */
open class VpnException(message: String? = null) : Exception(message)

class CaptivePortalException : VpnException()

/** The transport failed; [canRotateConfig] tells whether another config may be tried. */
class VpnTransportException(private val rotateConfig: Boolean) : VpnException() {
    fun canRotateConfig(): Boolean = rotateConfig
}

class GenericPermissionException : VpnException()

class ConnectionCancelledException : VpnException()

class StopCancelledException : VpnException()

class WrongStateException : VpnException()

/** The state of the VPN when a start failed. */
enum class VpnState { IDLE, CONNECTED, PAUSED }
