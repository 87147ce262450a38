package unified.vpn.sdk

/** The [configs] a VPN start may use, and the [config] it used. */
data class CredentialsResponse(val configs: List<String>, val config: String)
