/*
 * Outcome of an enrollment: a ready connection, a rejected code, or a failed request.
 */
package app.obroria.vpn.net

import app.obroria.vpn.data.Connection

sealed interface EnrollResult {
    data class Ok(val connection: Connection) : EnrollResult
    data object InvalidCode : EnrollResult
    data object NetworkError : EnrollResult
}
