package unified.vpn.sdk

/** The VPN's router; nothing here needs its members. */
interface VpnRouter
