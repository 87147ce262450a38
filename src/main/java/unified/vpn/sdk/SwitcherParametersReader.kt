package unified.vpn.sdk

/** Reads the parameters of a VPN start and copies them for the next one. */
class SwitcherParametersReader {
    fun readSessionRequest(request: VpnSessionRequest): VpnSessionRequest = request

    /** The configs of [credentials] after the one it used; null when it has none. */
    fun getConfigHolders(credentials: CredentialsResponse): ConfigHolders? =
        if (credentials.configs.isEmpty()) null
        else ConfigHolders(credentials.configs, credentials.configs.indexOf(credentials.config))

    fun copyVpnSessionRequest(
        request: VpnSessionRequest,
        config: String? = request.config,
        sessionConfig: SessionConfig = request.sessionConfig
    ): VpnSessionRequest = request.copy(sessionConfig = sessionConfig, config = config)

    /** Walks [configs] from the one at [index]. */
    class ConfigHolders(private val configs: List<String>, private var index: Int) {
        /** The next config, or null after the last. */
        fun next(): String? = configs.getOrNull(++index)
    }
}
