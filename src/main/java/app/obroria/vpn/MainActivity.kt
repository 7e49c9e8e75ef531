package app.obroria.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import app.obroria.vpn.ui.DetailScreen
import app.obroria.vpn.ui.HomeScreen
import app.obroria.vpn.ui.NameScreen
import app.obroria.vpn.ui.PermissionScreen
import app.obroria.vpn.ui.QrErrorScreen
import app.obroria.vpn.ui.ScanScreen
import app.obroria.vpn.ui.Screen
import app.obroria.vpn.ui.SettingsScreen
import app.obroria.vpn.ui.VpnDialogs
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
                when (val s = vm.screen) {
                    Screen.Home -> HomeScreen(vm)
                    Screen.Scan -> ScanScreen(vm)
                    Screen.QrError -> QrErrorScreen(vm)
                    Screen.Name -> NameScreen(vm)
                    Screen.Settings -> SettingsScreen(vm)
                    is Screen.Permission -> PermissionScreen(vm, s.id)
                    is Screen.Detail -> DetailScreen(vm, s.id)
                }
                VpnDialogs(vm)
            }
        }
    }

    private companion object {
        // VpnController.init runs once per process.
        var started = false
    }
}
