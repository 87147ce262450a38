package unified.vpn.sdk

/** Told once whether an operation completed or failed. */
interface CompletableCallback {
    fun complete()

    fun error(e: VpnException)

    companion object {
        /** Ignores both outcomes. */
        val EMPTY: CompletableCallback = object : CompletableCallback {
            override fun complete() {}

            override fun error(e: VpnException) {}
        }
    }
}
