package app.obroria.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obroria.vpn.R
import app.obroria.vpn.data.Connection

/** The frame every screen shares: the palette's background, clear of the system bars. */
@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().background(Vpn.c.bg).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp), content = content,
)

@Composable
fun Title(id: Int) = Text(stringResource(id), color = Vpn.c.text, fontSize = 22.sp)

@Composable
fun Body(text: String) = Text(text, color = Vpn.c.sub)

@Composable
fun Back(vm: VpnViewModel) = TextButton({ vm.screen = Screen.Home }) { Text(stringResource(R.string.back)) }

@Composable
fun HomeScreen(vm: VpnViewModel) = Page {
    val c = Vpn.c
    val list by vm.connections.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Logo(40.dp)
        Text(stringResource(R.string.my_vpns), color = c.text, fontSize = 24.sp, modifier = Modifier.weight(1f))
        TextButton({ vm.screen = Screen.Settings }) { Text(stringResource(R.string.settings)) }
    }
    if (list.isEmpty()) {
        Text(stringResource(R.string.no_vpn_title), color = c.text, fontSize = 18.sp)
        Body(stringResource(R.string.no_vpn_body))
    }
    list.forEach { v ->
        Row(
            Modifier.fillMaxWidth().background(c.card, RoundedCornerShape(12.dp)).clickable { vm.screen = Screen.Detail(v.id) }.padding(16.dp, 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(v.name, color = c.text, modifier = Modifier.weight(1f))
            More(vm, v)
        }
    }
    Button({ vm.screen = Screen.Scan }) { Text(stringResource(if (list.isEmpty()) R.string.add_vpn else R.string.add_connection)) }
}

/** The more menu of one VPN: rename and delete open their dialogs. */
@Composable
fun More(vm: VpnViewModel, v: Connection) = Box {
    var open by remember { mutableStateOf(false) }
    val more = stringResource(R.string.menu_more)
    IconButton({ open = true }, Modifier.semantics { contentDescription = more }) { Text("⋮", color = Vpn.c.text, fontSize = 20.sp) }
    DropdownMenu(open, { open = false }) {
        DropdownMenuItem({ Text(stringResource(R.string.menu_rename)) }, { open = false; vm.renaming = v })
        DropdownMenuItem({ Text(stringResource(R.string.menu_delete)) }, { open = false; vm.deleting = v })
    }
}

@Composable
fun VpnDialogs(vm: VpnViewModel) {
    vm.renaming?.let { v ->
        var name by remember(v) { mutableStateOf(v.name) }
        AlertDialog(
            { vm.renaming = null },
            confirmButton = { TextButton({ vm.rename(v, name); vm.renaming = null }) { Text(stringResource(R.string.save)) } },
            dismissButton = { TextButton({ vm.renaming = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.rename_title)) },
            text = { OutlinedTextField(name, { name = it }, singleLine = true) },
        )
    }
    vm.deleting?.let { v ->
        AlertDialog(
            { vm.deleting = null },
            confirmButton = { TextButton({ vm.delete(v); vm.deleting = null; vm.screen = Screen.Home }) { Text(stringResource(R.string.menu_delete)) } },
            dismissButton = { TextButton({ vm.deleting = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.delete_title)) },
            text = { Text(stringResource(R.string.delete_body, v.name)) },
        )
    }
}
