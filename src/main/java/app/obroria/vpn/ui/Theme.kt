/*
 * Defines the app's light and dark palettes and applies them. VpnTheme picks a palette from the
 * system dark-mode setting and maps its fields onto a Material 3 color scheme. It also provides
 * the same palette through LocalVpnColors, so content inside it can read both the Material colors
 * and the extra slots (ok, dots, node, sub) that have no Material counterpart.
 */
package app.obroria.vpn.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val DarkColors = VpnColors(
    bg = Color(0xFF0F1129),
    card = Color(0xFF171A3B),
    text = Color(0xFFEEF0FF),
    sub = Color(0xFFA5A9D8),
    outline = Color(0xFF3A3E7A),
    accent = Color(0xFF6366F1),
    onAccent = Color.White,
    ok = Color(0xFF34D399),
    danger = Color(0xFFF87171),
    dots = Color(0xFF3A3E7A),
    node = Color.White,
)

val LightColors = VpnColors(
    bg = Color(0xFFF5F6FF),
    card = Color(0xFFFFFFFF),
    text = Color(0xFF1B1D3A),
    sub = Color(0xFF5B5F8F),
    outline = Color(0xFFC5C8EE),
    accent = Color(0xFF6366F1),
    onAccent = Color.White,
    ok = Color(0xFF047857),
    danger = Color(0xFFDC2626),
    dots = Color(0xFFC5C8EE),
    node = Color(0xFF4F46E5),
)

/**
 * Because this is a static local, a change to the provided value recomposes the whole provided
 * subtree. Reads with no provider above them get DarkColors.
 */
val LocalVpnColors = staticCompositionLocalOf { DarkColors }

@Composable
fun VpnTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val c = if (dark) DarkColors else LightColors
    // Both branches pass the same mappings. The dark and light builders differ only in the
    // defaults they use for slots not set here, such as secondary and tertiary.
    val scheme = if (dark) darkColorScheme(
        primary = c.accent, onPrimary = c.onAccent,
        background = c.bg, onBackground = c.text,
        surface = c.card, onSurface = c.text,
        error = c.danger, outline = c.outline,
    ) else lightColorScheme(
        primary = c.accent, onPrimary = c.onAccent,
        background = c.bg, onBackground = c.text,
        surface = c.card, onSurface = c.text,
        error = c.danger, outline = c.outline,
    )
    // The provider wraps MaterialTheme so that everything in content sees the palette and the
    // matching scheme together.
    CompositionLocalProvider(LocalVpnColors provides c) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
