/*
 * Stand-in for the tunnel library's GoBackend: the phone's VPN device (TUN interface, native
 * wireguard-go) can't run here. It keeps the tunnel that is up and its config, as the library's does,
 * and reports a fresh handshake for each peer of that config. The state is the device's, so it
 * outlives one GoBackend, as a running VPN outlives the app's process; a tunnel is known by its name.
 */
package com.wireguard.android.backend;

import android.content.Context;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import java.util.Collections;
import java.util.Set;

public final class GoBackend {
    private static Tunnel currentTunnel;
    private static Config currentConfig;

    public GoBackend(Context context) {}

    public synchronized Set<String> getRunningTunnelNames() {
        return currentTunnel == null ? Collections.emptySet() : Collections.singleton(currentTunnel.getName());
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            currentTunnel = tunnel;
            currentConfig = config;
        } else if (state == Tunnel.State.DOWN && isUp(tunnel)) {
            currentTunnel = null;
            currentConfig = null;
        }
        tunnel.onStateChange(state);
        return state;
    }

    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = new Statistics();
        if (isUp(tunnel))
            for (Peer peer : currentConfig.getPeers()) stats.add(peer.getPublicKey(), 0, 0, System.currentTimeMillis());
        return stats;
    }

    private static boolean isUp(Tunnel tunnel) {
        return currentTunnel != null && currentTunnel.getName().equals(tunnel.getName());
    }
}
