package app.obroria.vpn.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnStoreTest {
    private fun conn(id: String) = Connection(id, "VPN $id", "priv", "10.8.0.2/32", "pub", "localhost:51820", "10.8.0.1", "0.0.0.0/0", 1420, 25)

    @Test fun keepsChangesAcrossANewInstance() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        VpnStore(ctx).apply {
            add(conn("a")); add(conn("b")); add(conn("c"))
            rename("a", "Home")
            delete("b")
            setSince("c", 1234L)
        }
        val again = VpnStore(ctx)
        assertEquals(listOf(conn("a").copy(name = "Home"), conn("c")), again.connections.value)
        assertEquals(1234L, again.since("c"))
        assertEquals(0L, again.since("a"))
    }
}
