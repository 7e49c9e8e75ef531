/*
 * Turns a pasted enrollment link into a WireGuard Connection in two steps: parseLink checks the
 * text and yields an EnrollLink, which enroll then uses. enroll runs on the IO dispatcher, sends
 * the token and a freshly generated public key as JSON, and maps the HTTP status and response
 * fields to an EnrollResult.
 */
package app.obroria.vpn.net

import android.net.Uri
import app.obroria.vpn.data.Connection
import com.wireguard.crypto.KeyPair
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Cliente de enrollment contra a API do backend. Usa HttpURLConnection
 *  no dispatcher IO.
 *
 *  A chave PRIVADA é gerada localmente (com.wireguard.crypto.KeyPair) e
 *  nunca trafega — só a pública vai pro servidor, que devolve a config. */
object Enroller {

    /** Valida `sigilovpn://enroll?api=https://…&t=TOKEN` colado pelo usuário. */
    fun parseLink(text: String): EnrollLink? {
        // The text is trimmed so spaces or newlines around a pasted link don't break parsing; any
        // parse exception yields null.
        val u = try { Uri.parse(text.trim()) } catch (_: Exception) { return null }
        if (u.scheme != "sigilovpn" || u.host != "enroll") return null
        val api = u.getQueryParameter("api")?.trimEnd('/') ?: return null
        val t = u.getQueryParameter("t") ?: return null
        // The token length must be in 20..100 inclusive, so a 19-character token is rejected.
        if (!api.startsWith("https://") || t.length !in 20..100) return null
        return EnrollLink(api, t)
    }

    suspend fun enroll(link: EnrollLink, nameInput: String): EnrollResult =
        withContext(Dispatchers.IO) {
            // Each call makes a new key pair, so a retry registers a different public key.
            val kp = KeyPair()
            val privB64 = kp.privateKey.toBase64()
            val body = JSONObject()
                .put("token", link.token)
                .put("public_key", kp.publicKey.toBase64())
                .toString()
            var conn: HttpURLConnection? = null
            try {
                conn = (URL("${link.api}/v1/vpn/enroll").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                // The body must be written before responseCode is read.
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                when (conn.responseCode) {
                    200 -> {
                        val resp = JSONObject(
                            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        )
                        // A blank user name falls back to the server's "name", then to "VPN", and
                        // is cut to 40 characters.
                        val name = nameInput.trim().ifEmpty {
                            resp.optString("name", "VPN")
                        }.take(40)
                        // getString and getInt throw if a field is missing or has the wrong type,
                        // and the catch below turns that into NetworkError.
                        EnrollResult.Ok(
                            Connection(
                                id = UUID.randomUUID().toString(),
                                name = name,
                                privateKey = privB64,
                                address = resp.getString("address"),
                                serverPublicKey = resp.getString("server_public_key"),
                                endpoint = resp.getString("endpoint"),
                                dns = resp.getString("dns"),
                                allowedIps = resp.getString("allowed_ips"),
                                mtu = resp.getInt("mtu"),
                                keepalive = resp.getInt("keepalive"),
                            )
                        )
                    }
                    400, 404 -> EnrollResult.InvalidCode   // código inválido
                    else -> EnrollResult.NetworkError      // demais códigos
                }
            } catch (_: Exception) {
                // Timeouts, I/O failures and malformed JSON all end up here.
                EnrollResult.NetworkError
            } finally {
                // conn is still null if building the URL or opening the connection failed.
                conn?.disconnect()
            }
        }
}
