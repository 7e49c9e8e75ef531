package app.obroria.vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.provider.Settings
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import app.obroria.vpn.data.*
import app.obroria.vpn.net.*
import app.obroria.vpn.ui.*
import app.obroria.vpn.vpn.*
import com.sun.net.httpserver.*
import com.wireguard.android.backend.*
import com.wireguard.crypto.KeyPair
import enroll.EnrollServer
import java.io.File
import java.net.*
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val store get() = VpnStore.get(rule.activity)
    private val server = EnrollServer(ServerSocket(0).use { it.localPort })
    private val t = "a".repeat(20)

    /** A VPN with real keys, so its config parses. */
    private fun vpn(name: String) = Connection(
        UUID.randomUUID().toString(), name, KeyPair().privateKey.toBase64(), "10.66.0.2/32",
        KeyPair().publicKey.toBase64(), "localhost:51820", "10.66.0.1", "0.0.0.0/0", 1420, 25,
    ).also(store::add)

    @Before fun empty() {
        HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl.socketFactory)
        store.connections.value.forEach { store.delete(it.id) }
    }

    @After fun down() {
        server.stop()
        VpnController.disconnect()
        rule.waitUntil { VpnController.state.value == VpnState.Idle }
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun listed(name: String) {
        waitFor("My VPNs")
        rule.onNodeWithText(name).assertExists()
    }

    private fun enrol(link: String, name: String) {
        click(if (store.connections.value.isEmpty()) "Add VPN" else "Add a connection")
        click("Paste the link")
        rule.onNode(hasSetTextAction()).performTextInput(link)
        click("Continue")
        if (name.isNotEmpty()) rule.onNode(hasSetTextAction()).performTextInput(name)
        click("Save")
    }

    @Test fun startsOnEmptyHome() = listed("No VPNs yet")

    private fun screen(): Bitmap {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Starts the app and writes what the screen shows to target/screen.png (mvn -q test -Dtest=AppTest#start). */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun start() {
        val bitmap = screen()
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(file)
        assertEquals(LightColors.bg.toArgb(), bitmap.getPixel(5, 400))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "night") fun darkPalette() =
        assertEquals(DarkColors.bg.toArgb(), screen().getPixel(5, 400))

    @Test fun storeKeepsChangesAcrossANewInstance() {
        val first = VpnStore(rule.activity)
        val (a, b, c) = listOf("A", "B", "C").map { vpn(it).also(first::add) }
        first.rename(a.id, "Home")
        first.delete(b.id)
        first.setSince(c.id, 1234L)
        val again = VpnStore(rule.activity)
        assertEquals(listOf(a.copy(name = "Home"), c), again.connections.value)
        assertEquals(1234L to 0L, again.since(c.id) to again.since(a.id))
    }

    @Test fun renameThroughTheDialog() {
        val v = vpn("Office")
        for (name in listOf("  Home  ", "   ")) {
            rule.onNodeWithContentDescription("More options").performClick()
            click("Rename")
            rule.onNode(hasSetTextAction()).performTextReplacement(name)
            click("Save")
        }
        listed("Home")
        assertEquals("Home", store.get(v.id)!!.name)
    }

    @Test fun deleteThroughTheDialog() {
        vpn("Office")
        rule.onNodeWithContentDescription("More options").performClick()
        click("Delete")
        rule.onNodeWithText("Office will be removed from this device.").assertExists()
        click("Delete")
        listed("No VPNs yet")
    }

    @Test fun settingsOpenTheSystemPages() {
        click("Settings")
        rule.onNodeWithText("0.1.109").assertExists()
        val app = shadowOf(rule.activity.application)
        click("Always-on VPN")
        assertEquals(Settings.ACTION_VPN_SETTINGS, app.nextStartedActivity.action)
        click("Language")
        val i: Intent = app.nextStartedActivity
        assertEquals(Settings.ACTION_APP_LOCALE_SETTINGS to "package:app.obroria.vpn", i.action to i.dataString)
        click("Back")
        listed("Settings")
    }

    @Test fun enrolsFromAPastedLinkAndConnects() {
        server.start()
        val link = server.issue()
        enrol(link, "Work")
        listed("Work")
        enrol(server.issue(), "")
        listed("Obroria 3")
        enrol(link, "Again")
        waitFor("This code does not work")
        click("Back")
        click("Work")
        ShadowVpnService.setPrepareResult(null)
        click("Connect")
        waitFor("Disconnect")
    }

    @Test fun scanAsksForTheCamera() {
        click("Add VPN")
        click("Allow camera")
        val request = shadowOf(rule.activity).lastRequestedPermission
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0)) }
        waitFor("Point the camera at the QR code.")
    }

    @Test fun retriesOnceTheBackendIsUp() {
        enrol(server.issue(), "Work")
        waitFor("Could not reach the server.")
        server.start()
        click("Retry")
        listed("Work")
    }

    @Test fun parseLinkRules() {
        assertEquals(EnrollLink("https://x.test/api", t), Enroller.parseLink(" sigilovpn://enroll?api=https://x.test/api//&t=$t\n"))
        assertEquals("a".repeat(100), Enroller.parseLink("sigilovpn://enroll?api=https://x&t=${"a".repeat(100)}")?.token)
        listOf(
            "other://enroll?api=https://x&t=$t", "sigilovpn://other?api=https://x&t=$t", "sigilovpn://enroll?api=http://x&t=$t",
            "sigilovpn://enroll?api=https://x&t=${"a".repeat(19)}", "sigilovpn://enroll?api=https://x&t=${"a".repeat(101)}",
        ).forEach { assertNull(it, Enroller.parseLink(it)) }
    }

    @Test fun onlyRejectedCodesAreInvalid() {
        fun answer(status: Int, body: String): EnrollResult {
            val s = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
            s.httpsConfigurator = HttpsConfigurator(server.ssl)
            s.createContext("/v1/vpn/enroll") { x -> x.sendResponseHeaders(status, body.length.toLong()); x.responseBody.write(body.toByteArray()); x.close() }
            s.start()
            try { return runBlocking { Enroller.enroll(EnrollLink("https://localhost:${s.address.port}", t), "") } } finally { s.stop(0) }
        }
        assertEquals(EnrollResult.InvalidCode, answer(400, "{}"))
        assertEquals(EnrollResult.InvalidCode, answer(404, "{}"))
        assertEquals(EnrollResult.NetworkError, answer(500, "{}"))
        assertEquals(EnrollResult.NetworkError, answer(200, """{"name": "x", "address": "10.66.0.2/32"}"""))
    }

    @Test fun connectThenDisconnect() {
        val office = vpn("Office")
        val seen = mutableListOf<VpnState>()
        CoroutineScope(Dispatchers.Unconfined).launch { VpnController.state.collect { seen += it } }
        ShadowVpnService.setPrepareResult(null)
        click("Office")
        click("Connect")
        waitFor("Connected for 0:00:00")
        waitFor("Connected for 0:00:01")
        assertEquals(listOf(VpnState.Idle, VpnState.Connecting(office.id)), seen.take(2))
        assertEquals(store.since(office.id), (VpnController.state.value as VpnState.Connected).since)
        click("Disconnect")
        waitFor("Not connected")
        assertEquals(0L, store.since(office.id))
    }

    @Test fun vpnPermissionThenConnect() {
        vpn("Office")
        click("Office")
        click("Connect")
        click("Accept")
        val activity = shadowOf(rule.activity)
        rule.runOnUiThread { activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()) }
        waitFor("Disconnect")
    }

    @Test fun badConfigFails() {
        val bad = vpn("Bad").copy(privateKey = "not a key")
        VpnController.connect(bad)
        rule.waitUntil { VpnController.state.value == VpnState.Failed(bad.id) }
    }

    @Test fun deleteBringsDownOnlyItsOwnTunnel() {
        val vm = ViewModelProvider(rule.activity)[VpnViewModel::class.java]
        val (office, home) = vpn("Office") to vpn("Home")
        VpnController.connect(office)
        rule.waitUntil { VpnController.state.value is VpnState.Connected }
        rule.runOnUiThread { vm.delete(home) }
        Thread.sleep(100)
        assertEquals(VpnState.Connected::class, VpnController.state.value::class)
        rule.runOnUiThread { vm.delete(office) }
        rule.waitUntil { VpnController.state.value == VpnState.Idle }
    }

    @Test fun coldStartRestoresARunningTunnel() {
        val office = vpn("Office")
        store.setSince(office.id, 1234L)
        GoBackend(rule.activity).setState(object : Tunnel {
            override fun getName() = "sigilovpn"
            override fun onStateChange(newState: Tunnel.State) {}
        }, Tunnel.State.UP, com.wireguard.config.Config.parse(office.toConfigText().byteInputStream()))
        VpnController.init(rule.activity)
        assertEquals(VpnState.Connected(office.id, 1234L), VpnController.state.value)
    }
}
