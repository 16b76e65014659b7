/*
 * Draws the hero header of a details screen as one lazy list item: a 290 dp box that stacks a
 * cropped backdrop image, a darkening gradient and a row of round buttons across the top. The
 * movie is read from a MutableState during composition, so assigning a new value redraws the
 * header with the new image and title. Back taps go to onBack, and the other button shows a toast
 * through the held Context.
 */
package buzz.flicka.app.ui.details

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.formatPosterUrl
import buzz.flicka.app.ui.theme.FlickaCard
import buzz.flicka.app.ui.theme.FlickaCardBorder
import buzz.flicka.app.ui.theme.FlickaDark
import coil.compose.AsyncImage

/**
 * A LazyColumn section that renders the top hero area of the details screen.
 */
class DetailsHeaderItem(
    private val movie: MutableState<MovieItem?>,
    private val onBack: () -> Unit,
    private val context: Context
) {
    @Composable
    fun Content(itemScope: LazyItemScope) {
        // Prefer the backdrop, fall back to the poster
        val backdropUrl = movie.value?.backdropPath ?: movie.value?.posterPath
        // The chosen path goes through formatPosterUrl before loading; when the movie is null or
        // has neither path, formatPosterUrl receives null and the image gets no content
        // description.
        val heroUrl = formatPosterUrl(backdropUrl)

        // The FlickaCard background shows wherever the image has not drawn, for example while it
        // is still loading.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(290.dp)
                .background(FlickaCard)
        ) {
            // Box children draw in order, so the image sits beneath the gradient and the buttons;
            // Crop fills the whole box and trims whatever overflows.
            AsyncImage(
                model = heroUrl,
                contentDescription = movie.value?.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The four colors are spaced evenly at 0, 1/3, 2/3 and 1: 0.8 alpha at the top, clear
            // in the upper middle, 0.7 alpha lower down, and solid FlickaDark at the bottom, so
            // the buttons stay readable and the image fades into the dark color.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                FlickaDark.copy(alpha = 0.8f),
                                Color.Transparent,
                                FlickaDark.copy(alpha = 0.7f),
                                FlickaDark
                            )
                        )
                    )
            )

            // statusBarsPadding keeps the buttons below the system status bar; SpaceBetween pins
            // the back button to the left and the inner row to the right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .align(Alignment.TopStart),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // clip comes before background so the translucent fill is cut to a circle; the
                // border uses the same CircleShape to trace that edge.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(FlickaDark.copy(alpha = 0.7f))
                        .border(1.dp, FlickaCardBorder, CircleShape)
                ) {
                }
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A tap only shows a short toast.
                    IconButton(
                        onClick = {
                            Toast.makeText(
                                context,
                                "Casting is not available yet.",
                                Toast.LENGTH_SHORT
                            ).show()
                        },
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(FlickaDark.copy(alpha = 0.7f))
                            .border(1.dp, FlickaCardBorder, CircleShape)
                    ) {
                    }
                }
            }
        }
    }
}
