package unified.vpn.sdk

/** A VPN start: its session and the credentials' [config] to use, null for the first. */
data class VpnSessionRequest(val sessionConfig: SessionConfig, val config: String? = null)
