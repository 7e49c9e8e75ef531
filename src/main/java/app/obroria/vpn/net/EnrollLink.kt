/*
 * Holds the API base URL and enrollment token taken from a checked link.
 */
package app.obroria.vpn.net

data class EnrollLink(val api: String, val token: String)
