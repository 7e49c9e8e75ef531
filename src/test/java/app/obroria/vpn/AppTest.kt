package app.obroria.vpn

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.obroria.vpn.data.Connection
import app.obroria.vpn.data.VpnStore
import com.wireguard.crypto.KeyPair
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A VPN with real keys, so its config parses. */
fun vpn(name: String) = Connection(
    UUID.randomUUID().toString(), name, KeyPair().privateKey.toBase64(), "10.8.0.2/32",
    KeyPair().publicKey.toBase64(), "localhost:51820", "10.8.0.1", "0.0.0.0/0", 1420, 25,
)

val store get() = VpnStore.get(ApplicationProvider.getApplicationContext())

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun empty() = store.connections.value.forEach { store.delete(it.id) }

    @Test fun startsOnEmptyHome() {
        rule.onNodeWithText("My VPNs").assertExists()
        rule.onNodeWithText("No VPNs yet").assertExists()
    }

    @Test fun listedVpnOpensItsDetail() {
        store.add(vpn("Office"))
        rule.onNodeWithText("Office").performClick()
        rule.onNodeWithText("Not connected").assertExists()
        rule.onNodeWithText("Connect").assertExists()
    }

    @Test fun renameThroughTheDialog() {
        val v = vpn("Office").also(store::add)
        fun rename(to: String) {
            rule.onNodeWithContentDescription("More options").performClick()
            rule.onNodeWithText("Rename").performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement(to)
            rule.onNodeWithText("Save").performClick()
        }
        rename("  Home  ")
        rule.onNodeWithText("Home").assertExists()
        rename("   ")
        rule.onNodeWithText("Home").assertExists()
        assertEquals("Home", store.get(v.id)!!.name)
    }

    @Test fun deleteThroughTheDialog() {
        store.add(vpn("Office"))
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Office will be removed from this device.").assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("No VPNs yet").assertExists()
        assertEquals(emptyList<Connection>(), store.connections.value)
    }

    @Test fun settingsOpenTheSystemPages() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("0.1.109").assertExists()
        val started = shadowOf(rule.activity.application)
        rule.onNodeWithText("Always-on VPN").performClick()
        assertEquals(Settings.ACTION_VPN_SETTINGS, started.nextStartedActivity.action)
        rule.onNodeWithText("Language").performClick()
        val i: Intent = started.nextStartedActivity
        assertEquals(Settings.ACTION_APP_LOCALE_SETTINGS to "package:app.obroria.vpn", i.action to i.dataString)
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("My VPNs").assertExists()
    }
}
