package app.obroria.vpn.data

/** One enrolled VPN: what the server returned plus the private key made on this device. */
data class Connection(
    val id: String,
    val name: String,
    val privateKey: String,
    val address: String,
    val serverPublicKey: String,
    val endpoint: String,
    val dns: String,
    val allowedIps: String,
    val mtu: Int,
    val keepalive: Int,
) {
    /** The WireGuard config text that com.wireguard.config.Config.parse reads. */
    fun toConfigText() = """
        [Interface]
        PrivateKey = $privateKey
        Address = $address
        DNS = $dns
        MTU = $mtu

        [Peer]
        PublicKey = $serverPublicKey
        AllowedIPs = $allowedIps
        Endpoint = $endpoint
        PersistentKeepalive = $keepalive
    """.trimIndent()
}
