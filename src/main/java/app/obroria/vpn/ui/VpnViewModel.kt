/*
 * Drives QR enrollment and connection management. onCode parses scanned text into a link and moves
 * to the naming screen. save then enrolls that link with a name in viewModelScope and, on success,
 * adds the connection to the store and returns Home. rename trims names before storing them, and
 * delete disconnects the tunnel first when it belongs to the deleted connection.
 */
package app.obroria.vpn.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.obroria.vpn.data.Connection
import app.obroria.vpn.data.VpnStore
import app.obroria.vpn.net.EnrollLink
import app.obroria.vpn.net.EnrollResult
import app.obroria.vpn.net.Enroller
import app.obroria.vpn.vpn.VpnController
import app.obroria.vpn.vpn.VpnState
import kotlinx.coroutines.launch

class VpnViewModel(app: Application) : AndroidViewModel(app) {
    private val store = VpnStore.get(app)
    val connections = store.connections

    var screen by mutableStateOf<Screen>(Screen.Home)
    /**
     * Holds the parsed link from onCode until save succeeds or the code is rejected. After a
     * network error it is kept so save can be retried.
     */
    private var link: EnrollLink? = null
    var saving by mutableStateOf(false)
    var networkError by mutableStateOf(false)

    var renaming by mutableStateOf<Connection?>(null)
    var deleting by mutableStateOf<Connection?>(null)

    fun byId(id: String): Connection? = store.get(id)

    fun onCode(text: String) {
        val l = Enroller.parseLink(text)
        // If parsing fails, any earlier link stays stored.
        if (l == null) {
            screen = Screen.QrError
        } else {
            link = l
            networkError = false
            screen = Screen.Name
        }
    }

    /** Nomeia e enrola de forma assíncrona. */
    fun save(name: String) {
        val l = link
        if (l == null) {
            screen = Screen.QrError
            return
        }
        // saving is set before launching, so a second tap during enrollment returns here.
        if (saving) return
        saving = true
        networkError = false
        viewModelScope.launch {
            when (val r = Enroller.enroll(l, name)) {
                is EnrollResult.Ok -> {
                    store.add(r.connection)
                    link = null
                    screen = Screen.Home
                }
                EnrollResult.InvalidCode -> {
                    link = null
                    screen = Screen.QrError
                }
                // A network error leaves the link and screen unchanged, so the user can press save
                // again.
                EnrollResult.NetworkError -> networkError = true
            }
            saving = false
        }
    }

    // --- remover / renomear ---
    fun rename(c: Connection, name: String) {
        // For example, "  Casa  " becomes "Casa". A blank name leaves the stored name untouched.
        val n = name.trim().take(40)
        if (n.isNotEmpty()) store.rename(c.id, n)
    }

    fun delete(c: Connection) {
        // Si usa el tunel (conectada, conectando o fallida), cortarlo primero.
        val st = VpnController.state.value
        // The tunnel is cut only when a Connected, Connecting or Failed state carries this
        // connection's id.
        val running = (st is VpnState.Connected && st.id == c.id) ||
                (st is VpnState.Connecting && st.id == c.id) ||
                (st is VpnState.Failed && st.id == c.id)
        if (running) VpnController.disconnect()
        store.delete(c.id)
    }
}
