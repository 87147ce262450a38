package unified.vpn.sdk

/** The transport a VPN session starts with, and the transports it may fall back to, in order. */
data class SessionConfig(val transport: String, val transportFallbacks: List<String> = emptyList()) {
    fun edit(): Builder = Builder(this)

    /** Builds a changed copy of a [SessionConfig]. */
    class Builder(private var config: SessionConfig) {
        fun withTransport(transport: String): Builder = apply { config = config.copy(transport = transport) }

        fun build(): SessionConfig = config
    }
}
