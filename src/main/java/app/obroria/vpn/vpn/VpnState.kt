/*
 * States VpnController publishes; Connected's since is the epoch milliseconds when a fresh
 * handshake was first seen.
 */
package app.obroria.vpn.vpn

sealed interface VpnState {
    data object Idle : VpnState
    data class Connecting(val id: String) : VpnState
    data class Connected(val id: String, val since: Long) : VpnState
    data class Failed(val id: String) : VpnState
}
