package app.obroria.vpn.ui

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obroria.vpn.R
import app.obroria.vpn.vpn.VpnController
import app.obroria.vpn.vpn.VpnState
import kotlinx.coroutines.delay

@Composable
fun DetailScreen(vm: VpnViewModel, id: String) = Page {
    val c = Vpn.c
    val ctx = LocalContext.current
    val conn = vm.byId(id) ?: return@Page
    val st by VpnController.state.collectAsState()
    // The state of this VPN's tunnel; another VPN's tunnel reads as off here.
    val s = st.takeIf { it == VpnState.Connecting(id) || it == VpnState.Failed(id) || it is VpnState.Connected && it.id == id } ?: VpnState.Idle
    Row {
        Back(vm)
        Text(conn.name, color = c.text, fontSize = 22.sp, modifier = Modifier.weight(1f))
        More(vm, conn)
    }
    Globe(220.dp, active = s is VpnState.Connected, Modifier.fillMaxWidth().wrapContentWidth())
    val status = when (s) {
        is VpnState.Connected -> R.string.status_connected
        is VpnState.Connecting -> R.string.status_connecting
        is VpnState.Failed -> R.string.status_failed
        VpnState.Idle -> R.string.status_off
    }
    Text(stringResource(status), color = if (s is VpnState.Failed) c.danger else c.text, fontSize = 18.sp)
    if (s is VpnState.Connected) {
        val now by produceState(System.currentTimeMillis()) { while (true) { delay(1000); value = System.currentTimeMillis() } }
        val t = (now - s.since).coerceAtLeast(0) / 1000
        Body(stringResource(R.string.connected_time, "%d:%02d:%02d".format(t / 3600, t / 60 % 60, t % 60)))
    }
    when (s) {
        is VpnState.Connected -> Button({ VpnController.disconnect() }) { Text(stringResource(R.string.disconnect)) }
        is VpnState.Connecting -> Button({}, enabled = false) { Text(stringResource(R.string.connecting)) }
        else -> Button({
            // Android asks once for the VPN permission, on the Permission screen.
            if (VpnService.prepare(ctx) == null) VpnController.connect(conn) else vm.screen = Screen.Permission(id)
        }) { Text(stringResource(R.string.connect)) }
    }
}

@Composable
fun PermissionScreen(vm: VpnViewModel, id: String) = Page {
    val ctx = LocalContext.current
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) vm.byId(id)?.let(VpnController::connect)
        vm.screen = Screen.Detail(id)
    }
    Title(R.string.perm_title)
    Body(stringResource(R.string.perm_body))
    Body(stringResource(R.string.perm_note))
    Button({
        val intent = VpnService.prepare(ctx)
        if (intent != null) ask.launch(intent) else { vm.byId(id)?.let(VpnController::connect); vm.screen = Screen.Detail(id) }
    }) { Text(stringResource(R.string.accept)) }
    TextButton({ vm.screen = Screen.Detail(id) }) { Text(stringResource(R.string.cancel)) }
}
