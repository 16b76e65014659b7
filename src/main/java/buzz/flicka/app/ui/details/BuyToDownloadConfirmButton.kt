/*
 * Renders the confirm button of the buy-to-download dialog, labelled with a price chosen from
 * shared state. Tapping it swaps that dialog for the purchase sheet, only by writing the
 * MutableState flags the class is built with.
 */
package buzz.flicka.app.ui.details

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.theme.netflixRed

internal class BuyToDownloadConfirmButton(
    private val customPurchaseMovie: MutableState<MovieItem?>,
    private val activeIsSeries: MutableState<Boolean>,
    private val movie: MutableState<MovieItem?>,
    private val showPlanDownloadBlockDialog: MutableState<Boolean>,
    private val showPurchaseSheet: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        // A non-null customPurchaseMovie wins over both activeIsSeries and movie, so its price is
        // shown even when a series is active.
        val purchaseMovie = customPurchaseMovie.value

        // Series, or a movie that is not loaded, fall back to a price of 10 KES
        val price = if (purchaseMovie != null) {
            purchaseMovie.priceKes
        } else {
            val isSeries = activeIsSeries.value
            if (!isSeries) {
                // Example: no custom movie, not a series, movie.priceKes of 50 gives the label
                // "Buy for KES 50".
                movie.value?.priceKes ?: 10
            } else {
                10
            }
        }

        // The click hides the block dialog before raising the purchase sheet, so this tap moves
        // the user from one to the other.
        Button(
            onClick = {
                showPlanDownloadBlockDialog.value = false
                showPurchaseSheet.value = true
            },
            colors = ButtonDefaults.buttonColors(containerColor = netflixRed),
            content = {
                Text(
                    "Buy for KES $price",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        )
    }
}
