package app.obroria.vpn.ui

import androidx.compose.ui.graphics.Color

// Paleta Obroria para os temas claro e escuro.
data class VpnColors(
    val bg: Color,
    val card: Color,
    val text: Color,
    val sub: Color,
    val outline: Color,
    val accent: Color,
    val onAccent: Color,
    val ok: Color,
    val danger: Color,
    val dots: Color,
    val node: Color,
)
