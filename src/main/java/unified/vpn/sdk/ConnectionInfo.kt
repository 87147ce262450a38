package unified.vpn.sdk

/** What a network change tells of the new network. */
interface ConnectionInfo {
    fun isOnline(): Boolean
}
