package app.obroria.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obroria.vpn.R

@Composable
fun HomeScreen(vm: VpnViewModel) {
    val c = Vpn.c
    val list by vm.connections.collectAsState()
    Column(Modifier.fillMaxSize().background(c.bg).safeDrawingPadding().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Logo(40.dp)
        Text(stringResource(R.string.my_vpns), color = c.text, fontSize = 24.sp)
        if (list.isEmpty()) {
            Text(stringResource(R.string.no_vpn_title), color = c.text, fontSize = 18.sp)
            Text(stringResource(R.string.no_vpn_body), color = c.sub)
        }
    }
}
