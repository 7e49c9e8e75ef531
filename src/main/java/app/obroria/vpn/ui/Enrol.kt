package app.obroria.vpn.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.obroria.vpn.R
import com.journeyapps.barcodescanner.BarcodeView

@Composable
fun ScanScreen(vm: VpnViewModel) = Page {
    val ctx = LocalContext.current
    var granted by remember { mutableStateOf(ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    var pasting by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    Back(vm)
    Title(R.string.scan_qr)
    if (granted) {
        AndroidView(
            { BarcodeView(it).apply { decodeSingle { r -> vm.onCode(r.text) }; resume() } },
            Modifier.fillMaxWidth().height(280.dp),
            onRelease = { it.pause() },
        )
        Body(stringResource(R.string.scan_hint))
    } else {
        Body(stringResource(R.string.camera_needed))
        Button({ ask.launch(Manifest.permission.CAMERA) }) { Text(stringResource(R.string.camera_allow)) }
    }
    if (pasting) {
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder = { Text(stringResource(R.string.paste_hint)) })
        Button({ vm.onCode(text) }) { Text(stringResource(R.string.continue_label)) }
    } else TextButton({ pasting = true }) { Text(stringResource(R.string.paste_code)) }
}

@Composable
fun QrErrorScreen(vm: VpnViewModel) = Page {
    Title(R.string.qr_error_title)
    Body(stringResource(R.string.qr_error_body))
    Button({ vm.screen = Screen.Scan }) { Text(stringResource(R.string.scan_again)) }
    Back(vm)
}

@Composable
fun NameScreen(vm: VpnViewModel) = Page {
    var name by remember { mutableStateOf("") }
    Title(R.string.name_title)
    Body(stringResource(R.string.name_sub))
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.name_hint)) }, singleLine = true)
    Body(stringResource(R.string.name_note))
    if (vm.networkError) Text(stringResource(R.string.err_network), color = Vpn.c.danger)
    // save ignores taps while an enrolment is in flight.
    Button({ vm.save(name) }) {
        Text(stringResource(if (vm.saving) R.string.saving else if (vm.networkError) R.string.retry else R.string.save))
    }
}
