/*
 * Draws an animated globe and a static logo tile on Canvas. One infinite transition drives three
 * looping values that are read inside the draw block, so every frame redraws with new ring radii
 * and dash phase. The rings, arcs and nodes appear only while active. The private arc helper
 * builds the curves that the globe strokes.
 */
package app.obroria.vpn.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.StartOffsetType
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import kotlin.math.sqrt

/**
 * A dotted globe with a rim and a glowing core. When [active], two rings pulse outward
 * and dashed arcs flow between three nodes.
 */
@Composable
fun Globe(size: Dp, active: Boolean, modifier: Modifier = Modifier) {
    val c = Vpn.c
    // The animations keep running whenever the composable is shown, even while active is false.
    val t = rememberInfiniteTransition(label = "globe")
    val pulse1 by t.animateFloat(0f, 1f, infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart), label = "p1")
    // Fast-forwarded by half of its 2600 ms cycle, so the two rings always stay half a period
    // apart.
    val pulse2 by t.animateFloat(0f, 1f, infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart, StartOffset(1300, StartOffsetType.FastForward)), label = "p2")
    // The dash phase advances from 0 to 24 px every 1200 ms, which slides the dashes along each
    // arc.
    val flow by t.animateFloat(0f, 24f, infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart), label = "f")

    Canvas(modifier.size(size)) {
        val cx = this.size.width / 2f
        val cy = this.size.height / 2f
        val r = minOf(this.size.width, this.size.height) * 0.42f
        val center = Offset(cx, cy)

        // Dotted fog disc.
        val step = minOf(this.size.width, this.size.height) / 22f
        // For a 220 px canvas, step is 10 px and r is 92.4, so each row holds 19 grid points
        // before the in-disc test.
        val dot = step * 0.11f
        var y = cy - r
        while (y <= cy + r) {
            var x = cx - r
            while (x <= cx + r) {
                val d = sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy))
                // Only grid points within r of the centre are drawn, which rounds the square grid
                // into a disc.
                if (d <= r) drawCircle(c.dots, radius = dot, center = Offset(x, y))
                x += step
            }
            y += step
        }
        // rim
        drawCircle(c.dots, radius = r, center = center, style = Stroke(width = 1.5f))

        // A pulse value p gives a ring that grows from 0.2r to r while its alpha fades from 0.8 to
        // 0; at p = 0.5 the radius is 0.6r and the alpha 0.4.
        if (active) {
            // Expanding pulses.
            listOf(pulse1, pulse2).forEach { p ->
                drawCircle(c.accent.copy(alpha = (1f - p) * 0.8f), radius = r * 0.2f + r * 0.8f * p, center = center, style = Stroke(width = 3f))
            }
            // Animated traffic arcs between three nodes.
            val n1 = Offset(cx - r * 0.45f, cy - r * 0.4f)
            val n2 = Offset(cx + r * 0.42f, cy - r * 0.55f)
            val n3 = Offset(cx + r * 0.25f, cy + r * 0.65f)
            val accentIce = Color(0xFF818CF8)
            val flowEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 12f), flow)
            // Each bend is a control point at or beyond the rim, so the arcs bow outward around
            // the disc.
            drawPath(arc(n1, n2, Offset(cx - r * 0.1f, cy - r * 1.0f)), accentIce, style = Stroke(3f, pathEffect = flowEffect))
            drawPath(arc(n2, n3, Offset(cx + r * 1.0f, cy + r * 0.1f)), accentIce, style = Stroke(3f, pathEffect = flowEffect))
            drawPath(arc(n3, n1, Offset(cx - r * 0.8f, cy + r * 0.8f)), accentIce, style = Stroke(3f, pathEffect = flowEffect))
            // Nodes are drawn after the arcs so they cover the arc ends; their 9 px radius does
            // not scale with size.
            listOf(n1, n2, n3).forEach { p -> drawCircle(c.node, radius = 9f, center = p) }
        }

        // Glowing core.
        drawCircle(c.accent, radius = r * 0.12f, center = center)
        // Because the core is drawn last, it covers everything else at the centre.
        drawCircle(Color.White, radius = r * 0.045f, center = center)
    }
}

/**
 * Builds an open quadratic Bezier from from to to, pulled toward the control point bend.
 */
private fun arc(from: Offset, to: Offset, bend: Offset) = Path().apply {
    moveTo(from.x, from.y)
    quadraticBezierTo(bend.x, bend.y, to.x, to.y)
}

/** The app mark: a rounded indigo tile with a small white node network and core. */
@Composable
fun Logo(size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        val s = minOf(this.size.width, this.size.height)
        drawRoundRect(Color(0xFF6366F1), cornerRadius = CornerRadius(s * 0.23f))
        val cx = s / 2f
        val cy = s / 2f
        val near = listOf(Offset(s * 0.29f, s * 0.31f), Offset(s * 0.73f, s * 0.35f), Offset(s * 0.33f, s * 0.73f), Offset(s * 0.71f, s * 0.71f))
        // Spokes are drawn before the node circles so each circle covers its spoke's end; all
        // coordinates scale with the shorter side s.
        near.forEach { p -> drawLine(Color.White, Offset(cx, cy), p, strokeWidth = s * 0.04f) }
        near.forEach { p -> drawCircle(Color.White, radius = s * 0.063f, center = p) }
        drawCircle(Color.White, radius = s * 0.105f, center = Offset(cx, cy))
    }
}
