package app.obroria.vpn.ui

import androidx.compose.runtime.Composable

// Acesso conveniente: Vpn.c.accent etc.
object Vpn {
    /**
     * Nearest provided palette, or DarkColors when read outside VpnTheme.
     */
    val c: VpnColors @Composable get() = LocalVpnColors.current
}
