/*
 * Lists the navigation destinations: fixed screens as singleton objects, and per-item screens as
 * data classes that carry an id.
 */
package app.obroria.vpn.ui

/** The app's navigation destinations. */
sealed interface Screen {
    data object Home : Screen
    data object Scan : Screen
    data object QrError : Screen
    data object Name : Screen
    data object Settings : Screen
    data class Permission(val id: String) : Screen
    data class Detail(val id: String) : Screen
}
