/*
 * Draws an animated splash for the FLICKA wordmark, driven by a single Animatable clock measured
 * in seconds. A LaunchedEffect advances that clock once and then calls onFinished. Every visual
 * reads clock.value only inside draw or graphicsLayer blocks, so each part works out its own
 * progress from fixed time windows. The parts are a background Canvas with a haze and an impact
 * ring, a Row with a scale settle and a shine sweep, and per-letter layers. The easing helpers all
 * clamp their input, so times outside a window give stable start or end values.
 */
package buzz.flicka.app.ui.splash

import android.os.Build
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.em
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * Clock units are seconds; the 3000 ms linear tween below advances the clock one unit per real
 * second.
 */
private const val DURATION_S = 3f
private val BgInner = Color(0xFF13131A)
private val BgMid = Color(0xFF0B0B0F)
private val BgOuter = Color(0xFF070709)
private val FlickaRed = Color(0xFFEC0E1F)
private val Glint = Color(0xFFFF4655)
private val FlickaFont = FontFamily.SansSerif
private val LETTERS = "FLICKA".toList()

private fun clamp01(x: Float) = x.coerceIn(0f, 1f)

/**
 * Maps t to 0..1 across the window from start to start+dur, for example prog(1.0f, 0.55f, 0.8f) =
 * 0.45 / 0.8 = 0.5625.
 */
private fun prog(t: Float, start: Float, dur: Float) = clamp01((t - start) / dur)

/**
 * Cubic ease-out, for example easeOut(0.5) = 1 - 0.125 = 0.875.
 */
private fun easeOut(x: Float) = 1f - (1f - clamp01(x)).pow(3)

/**
 * Cubic ease-in-out, symmetric about 0.5, for example 0.25 gives 0.0625 and 0.75 gives 0.9375.
 */
private fun easeInOut(x: Float): Float {
    val t = clamp01(x)
    return if (t < 0.5f) 4f * t * t * t else 1f - (-2f * t + 2f).pow(3) / 2f
}

/**
 * Goes from 0 at x=0 to 1 at x=1 but overshoots in between, for example x=0.5 gives 1 - 0.3625 +
 * 0.475 = 1.1125.
 */
private fun easeOutBack(x: Float): Float {
    val t = clamp01(x) - 1f
    return 1f + 2.9f * t.pow(3) + 1.9f * t.pow(2)
}

/**
 * FLICKA intro: the first letter slams in with a blur and a back-overshoot settle, the
 * remaining letters drop in one after another, a red haze glows behind the logo, one
 * energy ring fires at landing and a single shine sweeps across the text.
 *
 * The whole timeline runs over [DURATION_S] seconds, after which [onFinished] is called.
 */
@Composable
fun FlickaSplash(modifier: Modifier = Modifier, onFinished: () -> Unit = {}) {
    val context = LocalContext.current
    val clock = remember { Animatable(0f) }
    // Keyed on Unit, so the timeline runs once per entry into composition; leaving composition
    // cancels the coroutine before onFinished is reached.
    LaunchedEffect(Unit) {
        // With system animations turned off, jump to the end and only hold briefly.
        val animationsOn = Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        ) != 0f
        // A missing setting counts as 1, so animations are treated as on by default.
        if (animationsOn) {
            clock.animateTo(DURATION_S, tween(durationMillis = 3000, easing = LinearEasing))
        } else {
            clock.snapTo(DURATION_S)
            delay(800L)
        }
        onFinished()
    }
    BoxWithConstraints(modifier.fillMaxSize().background(Brush.radialGradient(listOf(BgInner, BgMid, BgOuter)))) {
        // The Canvas recomputes its own copy from its size, while the letter blurs below use this
        // one.
        val refScale = constraints.maxWidth / 1080f // scale relative to a 1080-wide reference frame
        // Font size tracks width, for example 1080 px wide gives about 236 px converted to sp.
        val fontSize = with(LocalDensity.current) { (constraints.maxWidth * 0.2185f).toSp() }

        // Background: haze idle → flick surge + impact ring.
        Canvas(Modifier.fillMaxSize()) {
            val t = clock.value
            val center = Offset(size.width / 2f, size.height / 2f)
            val refScale = size.width / 1080f
            // Combines a ramp to 0.42 by t=0.7, a half-sine bump of up to 0.28 over 1.3 to 2.1 s,
            // and a ±0.06 wobble; at t=1.7 this sums to about 0.65, giving a centre alpha near
            // 0.36.
            val haze = (
                0.42f * easeOut(prog(t, 0.2f, 0.5f)) +
                    0.28f * sin(PI.toFloat() * prog(t, 1.3f, 0.8f)) +
                    0.06f * sin(2.4f * t)
                ).coerceIn(0f, 1f)
            drawCircle(
                brush = Brush.radialGradient(listOf(FlickaRed.copy(alpha = haze * 0.55f), Color.Transparent), center, 420f * refScale),
                radius = 420f * refScale,
                center = center,
            )
            // The ring lives only from 0.55 to 1.35 s, and its radius grows from 80 to 720 units
            // at the 1080 reference as easeOut(p) goes from 0 to 1.
            val p = prog(t, 0.55f, 0.8f)
            if (p > 0f && p < 1f) {
                drawCircle(
                    color = FlickaRed.copy(alpha = 0.7f * (1f - p)),
                    radius = 200f * refScale * (0.4f + easeOut(p) * 3.2f),
                    center = center,
                    style = Stroke(width = (1f + (1f - p) * 5f) * refScale),
                )
            }
        }

        // Logo row: slight settle-in scale; offscreen compositing from 1.34s on so the
        // SrcAtop shine only lands on the glyphs.
        Row(
            Modifier
                .align(Alignment.Center)
                .graphicsLayer {
                    val t = clock.value
                    // Settles across the whole timeline, scaling from 0.94 up to 1.0.
                    val settle = easeOut(t / DURATION_S)
                    scaleX = 0.94f + 0.06f * settle
                    scaleY = 0.94f + 0.06f * settle
                    compositingStrategy = if (t >= 1.34f) CompositingStrategy.Offscreen else CompositingStrategy.Auto
                }
                .drawWithContent {
                    drawContent()
                    // The shine runs from 1.35 to 2.1 s, and the band centre x moves from -0.25w
                    // to 1.25w, so it enters and leaves fully outside the row.
                    val shineProgress = easeInOut(prog(clock.value, 1.35f, 0.75f))
                    if (shineProgress > 0f && shineProgress < 1f) {
                        val w = size.width
                        val hgt = size.height
                        val x = -0.25f * w + 1.5f * w * shineProgress
                        // The gradient runs diagonally from x-band to x+band and peaks at x, for
                        // example x = 0.5w at progress 0.5.
                        val band = 0.34f * w
                        drawRect(
                            brush = Brush.linearGradient(
                                colorStops = arrayOf(
                                    0.0f to Color.Transparent,
                                    0.5f to Glint.copy(alpha = 0.96f),
                                    1.0f to Color.Transparent,
                                ),
                                start = Offset(x - band, -0.25f * hgt),
                                end = Offset(x + band, 0.25f * hgt),
                            ),
                            blendMode = BlendMode.SrcAtop,
                        )
                    }
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LETTERS.forEachIndexed { i, ch ->
                BasicText(
                    text = ch.toString(),
                    modifier = Modifier.graphicsLayer {
                        val t = clock.value
                        if (i == 0) { // first letter: fade in and shrink from 1.9x with overshoot
                            // The window is 0.15 to 0.65 s; fadeIn reaches 1 at p=0.25, which is
                            // t=0.275.
                            val p = prog(t, 0.15f, 0.5f)
                            val fadeIn = clamp01(p * 4f)
                            // Scale goes from 1.9 down to 1.0, dipping to about 0.90 at p=0.5
                            // because easeOutBack peaks at 1.1125 there.
                            val scale = 1.9f - 0.9f * easeOutBack(p)
                            alpha = fadeIn
                            scaleX = scale
                            scaleY = scale
                            // blur eased down during impact
                            val blur = 18f * (1f - easeOut(p)) * refScale
                            // BlurEffect needs API 31; blurs of 0.5 px or less are skipped, and so
                            // is every blur on older devices.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && blur > 0.5f) {
                                renderEffect = BlurEffect(blur, blur, TileMode.Decal)
                            }
                        } else { // following letters: staggered drop from 70px@1080-ref
                            // Each letter starts 70 ms after the previous one, so the last letter
                            // runs from 0.83 to 1.33 s, just before the offscreen switch at 1.34
                            // s.
                            val p = prog(t, 0.55f + (i - 1) * 0.07f, 0.5f)
                            alpha = clamp01(p * 3f)
                            // The drop shrinks from 70 units at the 1080 reference to 0 as the
                            // letter lands, and alpha reaches 1 a third of the way in.
                            translationY = (1f - easeOut(p)) * 70f * refScale
                            val blur = 10f * (1f - easeOut(p)) * refScale
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && blur > 0.5f) {
                                renderEffect = BlurEffect(blur, blur, TileMode.Decal)
                            }
                        }
                    },
                    style = TextStyle(
                        color = if (i == 0) FlickaRed else Color.White,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Black,
                        fontFamily = FlickaFont,
                        letterSpacing = (-0.045f).em,
                    ),
                )
            }
        }
    }
}

/**
 * Renders the splash with the default no-op onFinished.
 */
@Preview(showBackground = false)
@Composable
private fun FlickaSplashPreview() {
    FlickaSplash()
}
