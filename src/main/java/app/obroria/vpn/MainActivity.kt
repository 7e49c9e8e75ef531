package app.obroria.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import app.obroria.vpn.ui.HomeScreen
import app.obroria.vpn.ui.Screen
import app.obroria.vpn.ui.VpnTheme
import app.obroria.vpn.ui.VpnViewModel
import app.obroria.vpn.vpn.VpnController

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!started) { started = true; VpnController.init(this) }
        setContent {
            VpnTheme {
                val vm: VpnViewModel = viewModel()
                BackHandler(vm.screen != Screen.Home) { vm.screen = Screen.Home }
                when (vm.screen) {
                    else -> HomeScreen(vm)
                }
            }
        }
    }

    private companion object {
        // VpnController.init runs once per process.
        var started = false
    }
}
