package app.obroria.vpn.vpn

import android.content.Context
import app.obroria.vpn.data.Connection
import app.obroria.vpn.data.VpnStore
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Manages the single WireGuard tunnel. The state is set to Connecting first,
 * then the REAL state comes from the last-handshake timestamp:
 * Connected needs a fresh handshake; Failed means the tunnel was up but the
 * handshake went stale, or no handshake arrived in time.
 */
object VpnController {
    private lateinit var store: VpnStore
    private lateinit var backend: GoBackend
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope; IO suits the blocking
     * backend calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private val tunnel = object : Tunnel {
        // Must match the name checked in getRunningTunnelNames, or a running tunnel is never
        // recognized.
        override fun getName() = "sigilovpn"
        override fun onStateChange(newState: Tunnel.State) {}
    }

    private val _state = MutableStateFlow<VpnState>(VpnState.Idle)
    val state: StateFlow<VpnState> = _state

    fun init(ctx: Context) {
        val app = ctx.applicationContext
        store = VpnStore.get(app)
        backend = GoBackend(app)
        // Reconcile on cold start: the tunnel may already be running, so recover the real
        // backend state instead of assuming the tunnel died.
        val running = try { backend.getRunningTunnelNames().contains("sigilovpn") } catch (_: Exception) { false }
        // Only a connection with a stored since is restored, the first one found; its stored since
        // is reused so Connected keeps its original start.
        if (running) store.connections.value.firstOrNull { store.since(it.id) > 0 }
            ?.let { _state.value = VpnState.Connected(it.id, store.since(it.id)); monitor(it.id, store.since(it.id)) }
    }

    fun connect(c: Connection) {
        job?.cancel()
        job = scope.launch {
            _state.value = VpnState.Connecting(c.id)
            // Tear down any previous tunnel first; a failure here, such as nothing running, is
            // ignored.
            runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
            store.connections.value.forEach { store.setSince(it.id, 0) }
            try {
                val cfg = Config.parse(ByteArrayInputStream(c.toConfigText().toByteArray(Charsets.UTF_8)))
                backend.setState(tunnel, Tunnel.State.UP, cfg)
                // Once cancelled, the newer connect or disconnect owns the tunnel.
                if (isActive) monitor(c.id, knownSince = 0, startedAt = System.currentTimeMillis())
            } catch (_: Exception) {
                if (isActive) _state.value = VpnState.Failed(c.id)
            }
        }
    }

    fun disconnect() {
        job?.cancel()
        job = scope.launch {
            runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
            // The tunnel is down, so no connection is restored on the next cold start.
            store.connections.value.forEach { store.setSince(it.id, 0) }
            _state.value = VpnState.Idle
        }
    }

    /**
     * Newest handshake across all peers, in epoch millis; 0 when there is none or statistics fail.
     */
    private fun handshake(): Long {
        return try {
            val stats = backend.getStatistics(tunnel)
            stats.peers()
                .maxOfOrNull { stats.peer(it)?.latestHandshakeEpochMillis() ?: 0L }
                ?: 0L
        } catch (_: Exception) { 0L }
    }

    /**
     * Derive the real state from the handshake only. A successful handshake means
     * the tunnel is up and the peer answered. Safety net: fail if no handshake
     * is reported within FAIL_AFTER_MS.
     */
    private fun monitor(id: String, knownSince: Long, startedAt: Long = System.currentTimeMillis()) {
        // Replaces job, so a later connect or disconnect stops this polling loop.
        job?.cancel()
        job = scope.launch {
            var since = knownSince
            while (isActive) {
                val running = try { backend.getRunningTunnelNames().contains("sigilovpn") } catch (_: Exception) { false }
                if (!running) {
                    // Clear the stored since so the next cold start does not restore this
                    // connection.
                    if (since > 0) store.setSince(id, 0)
                    _state.value = VpnState.Idle; return@launch
                }
                val hs = handshake()
                val now = System.currentTimeMillis()
                val newState = when {
                    // Fresh handshake => really tunneling.
                    hs > 0 && now - hs < STALE_MS -> {
                        // Set once, at the first fresh handshake, and persisted for cold-start
                        // recovery.
                        if (since == 0L) { since = now; store.setSince(id, since) }
                        VpnState.Connected(id, since)
                    }
                    // We were connected, but the handshake has gone stale: the tunnel died.
                    since > 0 -> VpnState.Failed(id)
                    // Still trying, never fully connected.
                    now - startedAt > FAIL_AFTER_MS -> VpnState.Failed(id)
                    else -> VpnState.Connecting(id)
                }
                _state.value = newState
                delay(2000)
            }
        }
    }

    // A handshake older than this means the tunnel is dead.
    private const val STALE_MS = 180_000L
    /**
     * Applies only before the first handshake: with none 20 s after startedAt, the state becomes
     * Failed while polling continues.
     */
    private const val FAIL_AFTER_MS = 20_000L
}
