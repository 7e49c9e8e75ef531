package app.obroria.vpn.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray

/** Saved VPNs and each one's connected-since, kept in the app's SharedPreferences. */
class VpnStore(context: Context) {
    private val prefs = context.getSharedPreferences("vpns", Context.MODE_PRIVATE)
    private val _connections = MutableStateFlow(load())
    val connections: StateFlow<List<Connection>> = _connections

    fun get(id: String): Connection? = _connections.value.firstOrNull { it.id == id }

    fun add(c: Connection) = save { it + c }

    fun rename(id: String, name: String) = save { l -> l.map { if (it.id == id) it.copy(name = name) else it } }

    fun delete(id: String) {
        prefs.edit().remove("since_$id").apply()
        save { l -> l.filter { it.id != id } }
    }

    // 0 means not connected.
    fun since(id: String): Long = prefs.getLong("since_$id", 0L)

    fun setSince(id: String, since: Long) = prefs.edit().putLong("since_$id", since).apply()

    private fun save(change: (List<Connection>) -> List<Connection>) {
        _connections.update(change)
        val arr = JSONArray(_connections.value.map {
            JSONArray(listOf(it.id, it.name, it.privateKey, it.address, it.serverPublicKey, it.endpoint, it.dns, it.allowedIps, it.mtu, it.keepalive))
        })
        prefs.edit().putString("connections", arr.toString()).apply()
    }

    // Each connection is kept as an array of its fields, in the constructor's order.
    private fun load(): List<Connection> {
        val arr = JSONArray(prefs.getString("connections", "[]"))
        return List(arr.length()) { i ->
            val f = arr.getJSONArray(i)
            Connection(f.getString(0), f.getString(1), f.getString(2), f.getString(3), f.getString(4), f.getString(5),
                f.getString(6), f.getString(7), f.getInt(8), f.getInt(9))
        }
    }

    companion object {
        @Volatile private var instance: VpnStore? = null

        /** One store per process. */
        fun get(context: Context): VpnStore = instance ?: synchronized(this) {
            instance ?: VpnStore(context.applicationContext).also { instance = it }
        }
    }
}
