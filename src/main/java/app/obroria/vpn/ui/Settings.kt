package app.obroria.vpn.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.obroria.vpn.BuildConfig
import app.obroria.vpn.R

@Composable
fun SettingsScreen(vm: VpnViewModel) = Page {
    val ctx = LocalContext.current
    Back(vm)
    Title(R.string.settings)
    Entry(R.string.set_always, stringResource(R.string.set_always_sub)) { ctx.startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
    // The system's per-app language page exists from Android 13; its choices come from xml/locales_config.
    if (Build.VERSION.SDK_INT >= 33) Entry(R.string.set_language, stringResource(R.string.set_language_sub)) {
        ctx.startActivity(Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.fromParts("package", ctx.packageName, null)))
    }
    Entry(R.string.set_version, BuildConfig.VERSION_NAME)
}

@Composable
private fun Entry(title: Int, sub: String, onClick: (() -> Unit)? = null) =
    Column(Modifier.fillMaxWidth().clickable(onClick != null) { onClick?.invoke() }.padding(vertical = 8.dp)) {
        Text(stringResource(title), color = Vpn.c.text)
        Body(sub)
    }
