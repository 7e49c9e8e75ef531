package app.obroria.vpn

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import app.obroria.vpn.data.VpnStore
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun empty() {
        val store = VpnStore.get(ApplicationProvider.getApplicationContext())
        store.connections.value.forEach { store.delete(it.id) }
    }

    @Test fun startsOnEmptyHome() {
        rule.onNodeWithText("My VPNs").assertExists()
        rule.onNodeWithText("No VPNs yet").assertExists()
    }
}
