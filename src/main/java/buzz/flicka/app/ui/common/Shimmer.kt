/*
 * Draws animated placeholder shapes for loading screens. shimmerBrush builds a moving diagonal
 * gradient, and the skeleton composables fill rounded boxes with it in the shapes of a movie card,
 * the hero banner and a rail of posters. Each call to shimmerBrush remembers its own infinite
 * transition, so every box runs its own animation.
 */
package buzz.flicka.app.ui.common

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.theme.flickaCard
import buzz.flicka.app.ui.theme.flickaCardBorder

/** A light band sweeping across the card colour, for placeholders while content loads. */
@Composable
internal fun shimmerBrush(): Brush {
    // x runs linearly from 0 to 1200 over 1200 ms and then jumps back to 0, because
    // infiniteRepeatable restarts by default.
    val x by rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = 0f,
        targetValue = 1200f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "shimmer",
    )
    // The gradient runs from (x - 400, 0) to (x, 400) in pixels. At x = 600 it spans (200, 0) to
    // (600, 400) and puts the border colour at (400, 200), so the light band moves right and down
    // as x grows.
    return Brush.linearGradient(
        listOf(flickaCard, flickaCardBorder, flickaCard),
        start = Offset(x - 400f, 0f),
        end = Offset(x, 400f),
    )
}

/** Placeholder of a MovieCard of the given width: a poster and a title line. */
@Composable
fun MovieCardSkeleton(width: Dp) {
    Column(Modifier.width(width)) {
        // The poster is one and a half times the width. Width 100dp gives a 100 by 150dp box, and
        // a 70 by 12dp title bar below it.
        Box(Modifier.size(width, width * 1.5f).clip(RoundedCornerShape(8.dp)).background(shimmerBrush()))
        Spacer(Modifier.height(6.dp))
        Box(Modifier.size(width * 0.7f, 12.dp).clip(RoundedCornerShape(4.dp)).background(shimmerBrush()))
    }
}

/** Placeholder of the home hero banner. */
@Composable
fun ShimmerHeroBanner() {
    Box(Modifier.fillMaxWidth().height(480.dp).background(shimmerBrush()))
}

/** Placeholder of a rail: a heading line and count posters of the given height. */
@Composable
fun ShimmerMovieRow(count: Int, height: Dp) {
    Column(Modifier.padding(vertical = 8.dp)) {
        Box(Modifier.padding(horizontal = 16.dp).size(140.dp, 16.dp).clip(RoundedCornerShape(4.dp)).background(shimmerBrush()))
        Spacer(Modifier.height(10.dp))
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            repeat(count) {
                // Each poster is 0.72 of the height wide, so height 180dp gives boxes about
                // 129.6dp wide. A count of 0 or less draws no boxes.
                Box(Modifier.size(height * 0.72f, height).clip(RoundedCornerShape(8.dp)).background(shimmerBrush()))
            }
        }
    }
}
