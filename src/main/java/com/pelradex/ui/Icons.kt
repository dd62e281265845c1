/*
 * Draws the app's icons and logo mark directly on a Compose Canvas instead of loading image
 * resources. Icon turns each Ico value into lines, circles, rounded rectangles and paths written
 * on a 24-unit grid. It scales every coordinate by the canvas width divided by 24, so one set of
 * numbers serves any icon size. LogoMark fills two closed polygons on the same grid in a color
 * picked by isDark(), and BrandRow sets that mark beside a text title. Nothing is shared between
 * calls; each one draws only from its arguments and composition locals.
 */
package com.pelradex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Custom line-art icons drawn with Canvas. Stroke-based at `size × size`, stroke width scaled
 * from a 24-unit grid (1.8 units).
 */
@Composable
fun Icon(
    ico: Ico,
    desc: String? = null,
    size: Dp = 22.dp,
    color: Color = LocalContentColor.current,
    modifier: Modifier = Modifier,
) {
    // The size is applied first and the semantics are added only when desc is non-null, so a null
    // description leaves the icon with no content description.
    val m = modifier.size(size).let { if (desc != null) it.semantics { contentDescription = desc } else it }
    Canvas(modifier = m) {
        // The scale comes from the width alone, so a non-square modifier still draws at the
        // width's scale. For example, 22.dp at density 2 gives 44 px, so s = 44 / 24 ≈ 1.83 and
        // the stroke is 1.8 × 1.83 ≈ 3.3 px.
        val s = this.size.width / 24f            // coordinates are on a 24×24 grid
        val stroke = Stroke(width = 1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // o maps a grid point to pixels for the helpers below. Path blocks passed to f and ff get
        // a raw Path, so their coordinates in the branches are multiplied by s by hand.
        fun o(x: Float, y: Float) = Offset(x * s, y * s)
        // A single segment needs no join, so only the stroke width and a round cap are taken from
        // the shared stroke.
        fun l(x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(color, o(x1, y1), o(x2, y2), strokeWidth = stroke.width, cap = StrokeCap.Round)
        // Stroked paths use the round join, which keeps corners such as the chevrons and the check
        // soft.
        fun f(block: Path.() -> Unit) { drawPath(Path().apply(block), color, style = stroke) }
        // No style is passed, so the path is drawn with the default fill instead of the stroke.
        fun ff(block: Path.() -> Unit) { drawPath(Path().apply(block), color) }   // filled
        // The radius is in grid units and scaled by s like the center; fill = true draws a solid
        // dot, which the More icon uses.
        fun c(cx: Float, cy: Float, r: Float, fill: Boolean = false) {
            if (fill) drawCircle(color, r * s, o(cx, cy)) else drawCircle(color, r * s, o(cx, cy), style = stroke)
        }
        // x and y are the top-left corner, w and h the extent and rr the corner radius, all in
        // grid units before scaling.
        fun r(x: Float, y: Float, w: Float, h: Float, rr: Float, fill: Boolean = false) {
            val tl = o(x, y); val sz = Size(w * s, h * s); val cr = CornerRadius(rr * s, rr * s)
            if (fill) drawRoundRect(color, tl, sz, cr) else drawRoundRect(color, tl, sz, cr, style = stroke)
        }

        // Each branch draws one icon in grid units, so a new Ico value needs its own branch
        // written on the same 24-unit grid.
        when (ico) {
            Ico.Menu -> { l(4f,7f,20f,7f); l(4f,12f,20f,12f); l(4f,17f,20f,17f) }
            Ico.Back -> { l(5f,12f,19f,12f); f { moveTo(11f * s,6f * s); lineTo(5f * s,12f * s); lineTo(11f * s,18f * s) } }
            Ico.Search -> { c(10.5f,10.5f,6.2f); l(15.2f,15.2f,20f,20f) }
            Ico.Share -> { l(12f,4f,12f,15f); f { moveTo(7.5f * s,8f * s); lineTo(12f * s,3.8f * s); lineTo(16.5f * s,8f * s) }; f { moveTo(5f * s,12f * s); lineTo(5f * s,20f * s); lineTo(19f * s,20f * s); lineTo(19f * s,12f * s) } }
            Ico.More -> { c(5.5f,12f,1.6f,true); c(12f,12f,1.6f,true); c(18.5f,12f,1.6f,true) }
            // The front sheet is a full rounded rectangle. The back sheet is an open path tracing
            // only its exposed top and left edges, so no line crosses the front sheet.
            Ico.Copy -> { r(8.5f,8.5f,11.5f,11.5f,2.2f); f { moveTo(15.5f * s,5.5f * s); lineTo(15.5f * s,5f * s); quadraticTo(15.5f * s,4f * s,14.5f * s,4f * s); lineTo(5f * s,4f * s); quadraticTo(4f * s,4f * s,4f * s,5f * s); lineTo(4f * s,14.5f * s); quadraticTo(4f * s,15.5f * s,5f * s,15.5f * s); lineTo(5.5f * s,15.5f * s) } }
            Ico.Down -> { f { moveTo(6f * s,9f * s); lineTo(12f * s,15f * s); lineTo(18f * s,9f * s) } }
            Ico.Plus -> { l(12f,5f,12f,19f); l(5f,12f,19f,12f) }
            // The triangle is closed and filled rather than stroked, so it has no outline width.
            Ico.Play -> ff { moveTo(7.5f * s,4.8f * s); lineTo(19f * s,12f * s); lineTo(7.5f * s,19.2f * s); close() }
            Ico.Pause -> { r(6.5f,5f,3.8f,14f,1.2f,true); r(13.7f,5f,3.8f,14f,1.2f,true) }
            Ico.Stop -> r(6f,6f,12f,12f,2.2f,true)
            Ico.Mic -> { r(9f,3.5f,6f,11f,3f); f { moveTo(5.5f * s,11f * s); quadraticTo(5.5f * s,17.5f * s,12f * s,17.5f * s); quadraticTo(18.5f * s,17.5f * s,18.5f * s,11f * s) }; l(12f,17.5f,12f,21f) }
            Ico.Clip -> f { moveTo(16.5f * s,7.5f * s); lineTo(9f * s,15f * s); quadraticTo(7.6f * s,16.4f * s,9f * s,17.8f * s); quadraticTo(10.4f * s,19.2f * s,11.8f * s,17.8f * s); lineTo(19f * s,10.6f * s); quadraticTo(21.8f * s,7.8f * s,19f * s,5f * s); quadraticTo(16.2f * s,2.2f * s,13.4f * s,5f * s); lineTo(5.8f * s,12.6f * s); quadraticTo(1.8f * s,16.6f * s,5.8f * s,20.6f * s) }
            Ico.Bookmark -> f { moveTo(6.5f * s,4f * s); lineTo(17.5f * s,4f * s); lineTo(17.5f * s,20f * s); lineTo(12f * s,15.5f * s); lineTo(6.5f * s,20f * s); close() }
            Ico.Pen -> { f { moveTo(4.5f * s,19.5f * s); lineTo(5.5f * s,15f * s); lineTo(15.5f * s,5f * s); quadraticTo(17f * s,3.5f * s,18.5f * s,5f * s); quadraticTo(20f * s,6.5f * s,18.5f * s,8f * s); lineTo(8.5f * s,18f * s); close() }; l(13.5f,7f,16.5f,10f) }
            Ico.Lines -> { l(4f,6.5f,20f,6.5f); l(4f,12f,16f,12f); l(4f,17.5f,12f,17.5f) }
            Ico.Globe -> { c(12f,12f,8.2f); l(3.8f,12f,20.2f,12f); f { moveTo(12f * s,3.8f * s); quadraticTo(7.5f * s,12f * s,12f * s,20.2f * s) }; f { moveTo(12f * s,3.8f * s); quadraticTo(16.5f * s,12f * s,12f * s,20.2f * s) } }
            Ico.Check -> f { moveTo(5f * s,12.5f * s); lineTo(10f * s,17.5f * s); lineTo(19f * s,7f * s) }
            Ico.Folder -> f { moveTo(3.5f * s,7f * s); quadraticTo(3.5f * s,5.5f * s,5f * s,5.5f * s); lineTo(9.5f * s,5.5f * s); lineTo(11.5f * s,7.5f * s); lineTo(19f * s,7.5f * s); quadraticTo(20.5f * s,7.5f * s,20.5f * s,9f * s); lineTo(20.5f * s,17.5f * s); quadraticTo(20.5f * s,19f * s,19f * s,19f * s); lineTo(5f * s,19f * s); quadraticTo(3.5f * s,19f * s,3.5f * s,17.5f * s); close() }
            Ico.Person -> { c(12f,8.5f,3.8f); f { moveTo(4.5f * s,20f * s); quadraticTo(5.5f * s,14f * s,12f * s,14f * s); quadraticTo(18.5f * s,14f * s,19.5f * s,20f * s) } }
            Ico.People -> { c(9f,9f,3.2f); f { moveTo(3f * s,19f * s); quadraticTo(3.8f * s,14f * s,9f * s,14f * s); quadraticTo(14.2f * s,14f * s,15f * s,19f * s) }; f { moveTo(15f * s,5.8f * s); quadraticTo(18f * s,6.2f * s,18f * s,9f * s); quadraticTo(18f * s,11.8f * s,15.5f * s,12.2f * s) }; f { moveTo(17f * s,14.4f * s); quadraticTo(20.5f * s,15f * s,21f * s,19f * s) } }
            Ico.Send -> { l(12f,19f,12f,5.5f); f { moveTo(6.5f * s,11f * s); lineTo(12f * s,5.5f * s); lineTo(17.5f * s,11f * s) } }
            Ico.Close -> { l(6f,6f,18f,18f); l(18f,6f,6f,18f) }
            // Each of the four quadratic segments has its control point near the center, pulling
            // the sides inward into a filled four-pointed shape.
            Ico.Spark -> ff { moveTo(12f * s,3f * s); quadraticTo(13f * s,11f * s,21f * s,12f * s); quadraticTo(13f * s,13f * s,12f * s,21f * s); quadraticTo(11f * s,13f * s,3f * s,12f * s); quadraticTo(11f * s,11f * s,12f * s,3f * s); close() }
            Ico.Wave -> { l(4f,10f,4f,14f); l(8f,7f,8f,17f); l(12f,4f,12f,20f); l(16f,8f,16f,16f); l(20f,10.5f,20f,13.5f) }
            Ico.Trash -> { l(4f,6.5f,20f,6.5f); f { moveTo(9f * s,6.5f * s); lineTo(9f * s,4f * s); lineTo(15f * s,4f * s); lineTo(15f * s,6.5f * s) }; f { moveTo(6f * s,6.5f * s); lineTo(7f * s,20f * s); lineTo(17f * s,20f * s); lineTo(18f * s,6.5f * s) }; l(10f,10.5f,10f,16f); l(14f,10.5f,14f,16f) }
            Ico.Mail -> { r(3.5f,5.5f,17f,13f,2f); f { moveTo(4f * s,7f * s); lineTo(12f * s,13f * s); lineTo(20f * s,7f * s) } }
            // Eight rays sit at 45° steps (a = i·π/4), each running from radius 6.6 to 8.8 around
            // (12, 12). For i = 2, cos ≈ 0 and sin = 1, so the ray runs from (12, 18.6) to (12,
            // 20.8), below the center because canvas y grows downward.
            Ico.Sun -> { c(12f,12f,3.8f); repeat(8) { i -> val a = i * kotlin.math.PI.toFloat() / 4f; val cx = kotlin.math.cos(a); val sy = kotlin.math.sin(a); l(12f + cx * 6.6f, 12f + sy * 6.6f, 12f + cx * 8.8f, 12f + sy * 8.8f) } }
            Ico.Lock -> { r(5f,10.5f,14f,10f,2.4f); f { moveTo(8.2f * s,10.5f * s); lineTo(8.2f * s,7.6f * s); quadraticTo(8.2f * s,3.8f * s,12f * s,3.8f * s); quadraticTo(15.8f * s,3.8f * s,15.8f * s,7.6f * s); lineTo(15.8f * s,10.5f * s) }; l(12f,14.6f,12f,16.4f) }
            // The first path leaves the lower-right corner of the back box open where the front
            // box at (10.5, 10.5) overlaps it, and the last path plus crossbar draw a letter shape
            // inside the front box.
            Ico.Translate -> { f { moveTo(10.5f * s,13.5f * s); lineTo(5.5f * s,13.5f * s); quadraticTo(3.5f * s,13.5f * s,3.5f * s,11.5f * s); lineTo(3.5f * s,5.5f * s); quadraticTo(3.5f * s,3.5f * s,5.5f * s,3.5f * s); lineTo(11.5f * s,3.5f * s); quadraticTo(13.5f * s,3.5f * s,13.5f * s,5.5f * s); lineTo(13.5f * s,10.5f * s) }; l(6.2f,6.8f,10.8f,6.8f); l(8.5f,6.8f,8.5f,10.6f); r(10.5f,10.5f,10f,10f,2f); f { moveTo(13.2f * s,18.2f * s); lineTo(15.5f * s,12.8f * s); lineTo(17.8f * s,18.2f * s) }; l(14.1f,16.3f,16.9f,16.3f) }
            Ico.Todo -> { r(4f,4f,16f,16f,3f); f { moveTo(8f * s,12.2f * s); lineTo(11f * s,15f * s); lineTo(16.2f * s,9f * s) } }
            // A to-do's marks: done is a ring with a check inside, open is the ring alone.
            Ico.CheckCircle -> { c(12f,12f,8.5f); f { moveTo(8f * s,12.3f * s); lineTo(10.8f * s,15f * s); lineTo(16.2f * s,9.2f * s) } }
            Ico.Circle -> c(12f,12f,8.5f)
        }
    }
}

/* ---- Brand lockup (logo mark) ---- */

// Fixed brand colors (NOT theme-driven) so the mark looks the same everywhere:
// lavender mark in dark mode, deep navy in light mode.
val LogoLavender = Color(0xFFBFA9FB)
val LogoNavy = Color(0xFF1C2741)

/** The logo mark, drawn as two filled polygons on a 24×24 grid. Color auto-flips with
 *  light/dark (lavender in dark, deep navy in light). */
@Composable
fun LogoMark(size: Dp = 22.dp, modifier: Modifier = Modifier) {
    // The color comes from isDark() instead of LocalContentColor, so a surrounding content color
    // never tints the mark.
    val m = if (isDark()) LogoLavender else LogoNavy
    Canvas(modifier = modifier.size(size)) {
        // The same 24-unit scaling as Icon is used, taken from the width.
        val s = this.size.width / 24f
        // poly reads its arguments as flattened x,y pairs: the first pair starts the path, each
        // later pair adds a line, and close() joins the last point back to the first. It expects
        // an even count with at least one pair.
        fun poly(vararg p: Float): Path = Path().apply {
            moveTo(p[0] * s, p[1] * s)
            // The index steps by two so that p[i] and p[i + 1] are always the x and y of the same
            // point.
            var i = 2; while (i < p.size) { lineTo(p[i] * s, p[i + 1] * s); i += 2 }
            close()
        }
        // The eight points span x 0 to 15.07 and form the left piece of the mark.
        drawPath(poly(0f,2f, 9.09f,2f, 15.07f,8.29f, 15.07f,14.58f, 8.12f,7.36f, 5.51f,7.36f,   5.51f,22f, 0f,22f), m)
        // The second piece spans x 7.65 to 24, overlapping the first horizontally. Both are filled
        // in the same color, so the overlap shows no seam.
        drawPath(poly(16.89f,2f, 24f,2f, 24f,22f, 12.82f,22f, 7.65f,16.49f, 7.65f,10.54f, 13.98f,17.03f, 16.89f,17.03f), m)
    }
}

/** Logo mark + "Notera" wordmark. */
@Composable
fun BrandRow(modifier: Modifier = Modifier, size: Dp = 24.dp) {
    // size reaches only the mark; the text size follows the titleMedium typography, and the row
    // centers both vertically with 10.dp between them.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        LogoMark(size = size)
        Text("Notera", style = MaterialTheme.typography.titleMedium)
    }
}
