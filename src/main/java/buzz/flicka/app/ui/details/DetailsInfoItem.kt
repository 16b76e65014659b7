/*
 * Renders the text and action block of a title's details page as one lazy-list item. It draws
 * badges, the title, a metadata row with an access pill, an optional free-trial button, the play
 * button, a part selector, download or purchase buttons, a series value pack, the overview text
 * and an action row. DetailsInfoItem receives every piece of state as a MutableState holder or
 * callback owned by its caller. Reads drive what is shown, and clicks write back flags such as the
 * selected episode, sheet visibility or a custom purchase item, which the caller reacts to. Access
 * checks, downloads and purchases are passed to checkThenPlay, downloadSingleEpisode,
 * startDownloadIfAllowed and resolveDownloadAccess with those same holders, while four small
 * composables draw the button interiors from flags computed in invoke.
 */
package buzz.flicka.app.ui.details

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.download.DownloadRepository
import buzz.flicka.app.data.download.DownloadedMovie
import buzz.flicka.app.data.model.AccessDecision
import buzz.flicka.app.data.model.AccessType
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.ExpandableText
import buzz.flicka.app.ui.theme.dividerDark
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaPurple
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Internal Composable Action Buttons ────────────────────────────────────────

@Composable
internal fun LazyItemScope.PlayButtonContent(label: String, isCheckingAccess: MutableState<Boolean>) {
    // Draws the interior of the main play button. It takes the isCheckingAccess holder rather than
    // a plain Boolean. invoke uses the same holder to disable the button, so the spinner and the
    // disabled state change together on one recomposition.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // While an access check is running, the label passed in is ignored and a fixed checking
        // message with a small spinner is shown instead. When the flag returns to false, the icon
        // and the caller's label come back.
        if (isCheckingAccess.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = textPrimary,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Checking access...",
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp
            )
        } else {
            // In the idle state it shows the play icon plus the label computed in invoke, for
            // example "Play Part 2 · KES 20" for a locked paid part.
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = textPrimary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = label,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Draws the interior of the per-episode secondary button. The branches follow a fixed priority:
 * downloaded beats downloading, which beats unlocked. An episode that is already saved therefore
 * reads "Saved Offline" even if it is also unlocked. Only an episode that is locked, not saved and
 * not downloading shows the purchase wording with its price. title is the episode label from
 * invoke and is woven into every message.
 */
@Composable
internal fun LazyItemScope.EpisodeDownloadButtonContent(
    downloaded: Boolean,
    title: String,
    downloading: Boolean,
    unlocked: Boolean,
    priceKes: Int
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        if (downloaded) {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = textPrimary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "$title Saved Offline",
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
        } else if (downloading) {
            // The downloading state shows text only. Unlike DownloadStateContent for single
            // movies, it has no icon, no percentage and no progress bar.
            Text(
                text = "$title Fetching in Background...",
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
        } else if (unlocked) {
            // An episode that is unlocked but not yet saved offers the offline download with a
            // plus icon.
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = textPrimary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Download $title (Offline)",
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
        } else {
            // This is the locked fallback: a lock icon and the secondary text colour mark it as a
            // purchase action. priceKes arrives from invoke already resolved as the episode price,
            // else the movie price, else 10.
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = textSecondary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Purchase $title & Download",
                color = textSecondary,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
            Spacer(Modifier.width(4.dp))
            // The price is a separate Text so it can carry the accent colour. For example,
            // "Purchase Part 2 & Download" is followed by "KES 15".
            Text(
                text = "KES $priceKes",
                color = netflixRed,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Draws the interior of the value-pack button. partial is true when some episodes are already
 * owned; the count then comes from remaining.size, otherwise from the full episodes.value.size.
 * total is the price already summed by invoke, so no arithmetic happens here. Example: with 5
 * episodes and 2 owned it reads "Season Pass (3 eps)"; with none owned it reads "Full Series Pass
 * (5 eps)".
 */
@Composable
internal fun LazyItemScope.SeriesPassContent(
    partial: Boolean,
    remaining: List<EpisodeItem>,
    total: Int,
    episodes: MutableState<List<EpisodeItem>>
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier.padding(horizontal = 12.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Star,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color(0xFFFFB300)
        )
        Spacer(Modifier.width(6.dp))
        // A single line with an ellipsis keeps a long label from wrapping, so the price stays on
        // the same row.
        Text(
            text = if (partial) "🏆 Season Pass (${remaining.size} eps)" else "🏆 Full Series Pass (${episodes.value.size} eps)",
            color = Color(0xFFFFCA28),
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(Modifier.width(6.dp))
        // A small tag box with a translucent background of the same pass colour as the star icon.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFFFFB300).copy(alpha = 0.22f))
                .padding(horizontal = 5.dp, vertical = 1.5.dp)
        ) {
            Text(
                text = "VALUE PACK",
                color = Color(0xFFFFB300),
                fontSize = 8.sp,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // The weighted spacer takes whatever row width is left over, pushing the total price to
        // the trailing edge.
        Spacer(Modifier.weight(1f))
        Text(
            text = "KES $total",
            color = Color.White,
            fontWeight = FontWeight.Black,
            fontSize = 13.sp
        )
    }
}

/**
 * Draws the interior of the single-movie download button, choosing one of four states in order:
 * downloading, downloaded, paused, then idle. downloadedMovie is the repository record for the
 * content id and may be null; both progress views then fall back to 0. isPurchased,
 * isDirectPurchase and movie are read only in the idle branch, to pick its label.
 */
@Composable
internal fun LazyItemScope.DownloadStateContent(
    downloading: Boolean,
    downloadedMovie: DownloadedMovie?,
    downloaded: Boolean,
    paused: Boolean,
    isPurchased: MutableState<Boolean>,
    isDirectPurchase: MutableState<Boolean>,
    movie: MutableState<MovieItem?>
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        if (downloading) {
            // progress is a fraction from 0 to 1, and the conversion to percent truncates. So
            // 0.427 shows 42%, and 0.999 shows 99% rather than 100%.
            val progress = downloadedMovie?.progress ?: 0f
            val pct = (progress * 100).toInt()
            Text(
                text = "⚡",
                color = Color.Unspecified,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.width(5.dp))
            // The label and percentage chip sit above a thin progress bar in one column, spaced
            // 3dp apart.
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Downloading",
                        color = textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 12.5.sp
                    )
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(netflixRed.copy(alpha = 0.20f))
                            .border(1.dp, netflixRed.copy(alpha = 0.50f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 1.5.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = "$pct%",
                            color = netflixRed,
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
                // This is a fixed 110dp track with a filled child sized by fillMaxWidth(progress).
                // At 0.42 the fill spans about 46dp; at 0 only the faint track shows.
                Box(
                    modifier = Modifier
                        .width(110.dp)
                        .height(2.5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.15f))
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(fraction = progress)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(50))
                            .background(netflixRed)
                    )
                }
            }
        } else if (downloaded) {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = textPrimary
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Open Offline (Saved)",
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
        } else if (paused) {
            // The paused state mirrors the downloading view, using the resume colour and a
            // narrower 70dp bar. It reuses the last recorded progress, so the percentage shows
            // where the download stopped.
            val progress = downloadedMovie?.progress ?: 0f
            val pct = (progress * 100).toInt()
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFFFFB800)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "Resume",
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
            Spacer(Modifier.width(5.dp))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFFFFB800).copy(alpha = 0.20f))
                    .border(1.dp, Color(0xFFFFB800).copy(alpha = 0.50f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 5.dp, vertical = 1.5.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "$pct%",
                    color = Color(0xFFFFB800),
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Black
                )
            }
            Spacer(Modifier.width(5.dp))
            Box(
                modifier = Modifier
                    .width(70.dp)
                    .height(2.5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.12f))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction = progress)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFFFB800))
                )
            }
        } else {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = textPrimary
            )
            Spacer(Modifier.width(8.dp))
            // The idle label advertises a one-time buy with the movie price when isDirectPurchase
            // is set, falling back to 10 when the movie has not loaded. Every other case reads
            // "Download Offline".
            val label = if (isDirectPurchase.value) {
                "Buy & Download Once · KES ${movie.value?.priceKes ?: 10}"
            } else if (isPurchased.value) {
                "Download Offline"
            } else {
                "Download Offline"
            }
            Text(
                text = label,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Renders the main details block and keeps no state of its own. The MutableState holders are
 * handed unchanged to the play, download and purchase helpers, so those helpers can write results
 * (checking flag, pending episode, purchase sheet, access decision) that the caller observes.
 * isSeries is a plain Boolean fixed at construction, while activeIsSeriesState can change. The
 * episode-count text uses isSeries; the buttons and the trial check use activeIsSeries.
 */
internal class DetailsInfoItem(
    private val context: Context,
    private val onNavigateToSignUp: () -> Unit,
    private val activeIsSeriesState: MutableState<Boolean>,
    private val isPurchasedState: MutableState<Boolean>,
    private val onPlay: (contentId: String, contentType: String, episodeId: String?) -> Unit,
    private val activeContentIdState: MutableState<String>,
    private val scope: CoroutineScope,
    private val accessRepo: AccessControlRepository,
    private val onNavigateToAuth: () -> Unit,
    private val onNavigateToDownloads: () -> Unit,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionsToRequest: Array<String>,
    private val movieState: MutableState<MovieItem?>,
    private val isSeries: Boolean,
    private val episodesState: MutableState<List<EpisodeItem>>,
    private val isEligibleForTrialState: MutableState<Boolean>,
    private val showTrialConfirmDialogState: MutableState<Boolean>,
    private val selectedEpisodeState: MutableState<EpisodeItem?>,
    private val purchasedEpisodeIdsState: MutableState<Set<String>>,
    private val showEpisodeDetailSheetState: MutableState<Boolean>,
    private val isCheckingAccessState: MutableState<Boolean>,
    private val pendingEpisodeIdState: MutableState<String?>,
    private val customPurchaseMovieState: MutableState<MovieItem?>,
    private val showPurchaseSheetState: MutableState<Boolean>,
    private val pendingAccessDecisionState: MutableState<AccessDecision?>,
    private val isDirectPurchaseState: MutableState<Boolean>,
    private val pendingDownloadMovieState: MutableState<MovieItem?>,
    private val snackbarHostState: SnackbarHostState,
    private val planBlockDownloadMessageState: MutableState<String>,
    private val showPlanDownloadBlockDialogState: MutableState<Boolean>,
    private val catalogueRepo: CatalogueRepository,
    private val isSavedState: MutableState<Boolean>,
    private val isRatedState: MutableState<Boolean>
) {
    // Reads every holder through property delegates, so Compose records the reads and recomposes
    // when any of them changes. The var delegates write straight back into the caller's holders;
    // for example, setting showPurchaseSheet here is how a click opens the sheet the caller draws.
    @Composable
    operator fun LazyItemScope.invoke() {
        val movie by movieState
        val episodes by episodesState
        val activeIsSeries by activeIsSeriesState
        val isPurchased by isPurchasedState
        val activeContentId by activeContentIdState
        val purchasedEpisodeIds by purchasedEpisodeIdsState
        val isCheckingAccess by isCheckingAccessState
        val isEligibleForTrial by isEligibleForTrialState
        val isDirectPurchase by isDirectPurchaseState
        var showTrialConfirmDialog by showTrialConfirmDialogState
        var selectedEpisode by selectedEpisodeState
        var showEpisodeDetailSheet by showEpisodeDetailSheetState
        var pendingEpisodeId by pendingEpisodeIdState
        var customPurchaseMovie by customPurchaseMovieState
        var showPurchaseSheet by showPurchaseSheetState
        var isSaved by isSavedState
        var isRated by isRatedState
        // This is the episode the buttons act on: the user's pick, else the first loaded episode.
        // It is null for a plain movie or before the episodes arrive.
        val currentEpisode = selectedEpisode ?: episodes.firstOrNull()
        // The negative y offset draws the block 20dp up into the space of the content above it.
        // offset moves drawing only, so the item still reserves its full measured height.
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).offset(y = (-20).dp)) {

            // New badge
            if (movie?.isNew == true) {
                // The NEW badge appears only when isNew is exactly true; a movie that has not
                // loaded hides it.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = netflixRed,
                    modifier = Modifier.padding(bottom = 6.dp)
                ) {
                    Text(
                        text = "NEW",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Color.White,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            // Title
            Text(
                text = movie?.title ?: "Loading...",
                style = MaterialTheme.typography.displaySmall,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                lineHeight = 32.sp
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Vibe row: [DJ Pill] [Year] [16+ Badge] [Length] [Access Pill]
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // DJ Pill
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(netflixRed)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Null-safe fallbacks let the whole row render before the movie loads, just as
                    // the title shows "Loading..." meanwhile.
                    Text(
                        text = movie?.djName ?: "DJ Afro",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Text(
                    text = movie?.year ?: "2024",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold
                )

                // 16+ Bordered Badge
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(flickaSurface)
                        .border(1.dp, flickaCardBorder, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "16+",
                        color = textSecondary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Part/Episode Count
                val partsText = when {
                    // Uses the constructor's isSeries, not activeIsSeries. A series with an empty
                    // list still says 1. A multi-part movie, or any movie with more than one
                    // episode, shows the episode count; otherwise it shows the movie duration or a
                    // fixed default. Example: isSeries false, isMultiPart false and 4 episodes
                    // gives "4 Parts".
                    isSeries -> "${if (episodes.isNotEmpty()) episodes.size else 1} Episodes"
                    movie?.isMultiPart == true || episodes.size > 1 -> "${episodes.size} Parts"
                    else -> movie?.duration ?: "1h 48m"
                }
                Text(
                    text = partsText,
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )

                // Inline Price / Access Status Pill
                val (pillText, pillColor) = when {
                    // Branch order matters here: ownership is checked first, so a bought paid
                    // title shows PURCHASED instead of its price. The DJ access types show the
                    // movie price or 10, and a null or unlisted access type also shows KES 10.
                    isPurchased -> "PURCHASED (✓)" to netflixRed
                    movie?.accessType == AccessType.FREE -> "FREE" to netflixRed
                    movie?.accessType == AccessType.DJ_MOVIE || movie?.accessType == AccessType.DJ_SERIES -> "KES ${movie?.priceKes ?: 10}" to textSecondary
                    movie?.accessType == AccessType.PREMIUM -> "PREMIUM" to flickaPurple
                    else -> "KES 10" to textSecondary
                }

                // Background and border use the same pill colour at 15% and 50% alpha, so one
                // colour value from the pair above styles the whole pill.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(pillColor.copy(alpha = 0.15f))
                        .border(1.dp, pillColor.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = pillText,
                        color = pillColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Claim Free Movie Button
            if (isEligibleForTrial && !isPurchased && !activeIsSeries) {
                // Shown only to users who are eligible for the trial, have not bought the title
                // and are not on a series. A signed-out user gets a toast and the sign-up
                // navigation; a signed-in user gets the confirm dialog.
                Button(
                    onClick = {
                        if (FirebaseAuth.getInstance().currentUser == null) {
                            Toast.makeText(context, "Sign up to claim your free movie.", Toast.LENGTH_SHORT).show()
                            onNavigateToSignUp()
                        } else {
                            // This only raises the caller-owned dialog flag; nothing is claimed at
                            // this point.
                            showTrialConfirmDialog = true
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = netflixRed, contentColor = Color.White)
                ) {
                    Text("Claim Free Movie", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }
                Spacer(modifier = Modifier.height(10.dp))
            }

            // Main CTA: Play
            val isLockedForMainPlay = !isPurchased && (currentEpisode == null ||
                    (!purchasedEpisodeIds.contains(currentEpisode.id) &&
                            (currentEpisode.videoId == null || !purchasedEpisodeIds.contains(currentEpisode.videoId))))

            // isLockedForMainPlay is false when the whole title is owned, or when the current
            // episode's id or videoId is in purchasedEpisodeIds; a null current episode counts as
            // locked. hasMultipleParts is true for any active series, or for a multi-part movie
            // once its episodes have loaded. It decides between the per-episode buttons and the
            // single-movie download button below.
            val hasMultipleParts = activeIsSeries || (movie?.isMultiPart == true && episodes.isNotEmpty())
            // With no current episode, the label falls back to "Episode 1" for a series and "Now"
            // otherwise.
            val nextLabel = currentEpisode?.title ?: if (activeIsSeries) "Episode 1" else "Now"
            // The price resolves from the episode, then the movie, then 10. It feeds both the play
            // label and the episode purchase text.
            val priceKes = currentEpisode?.priceKes ?: movie?.priceKes ?: 10

            // Part selector row for multi-part movies
            if (!activeIsSeries && episodes.size > 1) {
                // The part selector appears for any non-series title with more than one episode,
                // whether or not isMultiPart is set.
                Text(
                    text = "Select Part:",
                    color = textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 6.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each chip compares its id with currentEpisode, so with nothing selected the
                    // first chip is highlighted.
                    episodes.forEach { ep ->
                        val isActive = currentEpisode?.id == ep.id
                        // A part counts as unlocked if it carries its own flag, the whole title is
                        // bought, or its id or videoId has been purchased. This only adds the
                        // check mark; it does not gate the tap.
                        val isEpUnlocked = ep.isUnlocked || isPurchased || purchasedEpisodeIds.contains(ep.id) || (ep.videoId != null && purchasedEpisodeIds.contains(ep.videoId))

                        Surface(
                            modifier = Modifier.clickable {
                                // The tap sets the selection and opens the episode sheet together.
                                // Because currentEpisode follows selectedEpisode, the play label,
                                // the price and the secondary button all switch to this part.
                                selectedEpisode = ep
                                showEpisodeDetailSheet = true
                            },
                            shape = RoundedCornerShape(10.dp),
                            color = if (isActive) netflixRed else flickaSurface,
                            border = BorderStroke(1.dp, if (isActive) netflixRed else flickaCardBorder)
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Episode numbers of 0 or below are displayed as "1".
                                Text(
                                    text = if (ep.episodeNumber > 0) ep.episodeNumber.toString() else "1",
                                    color = if (isActive) Color.White else textPrimary,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 13.sp
                                )
                                // A part numbered 0 that is itself multi-part gets a small plus
                                // icon after its number.
                                if (ep.episodeNumber == 0 && ep.isMultiPart) {
                                    Spacer(Modifier.width(3.dp))
                                    Icon(Icons.Default.Add, null, Modifier.size(10.dp), if (isActive) Color.White.copy(alpha = 0.7f) else textSecondary)
                                }
                                // The check mark is lighter on the active chip so it stays visible
                                // on the accent fill.
                                if (isEpUnlocked) {
                                    Spacer(Modifier.width(4.dp))
                                    Icon(Icons.Default.Check, null, Modifier.size(10.dp), if (isActive) Color.White.copy(alpha = 0.88f) else netflixRed)
                                }
                            }
                        }
                    }
                }
            }

            // When the title is locked, the label follows the access type. FREE and PREMIUM get
            // fixed texts. The DJ types quote the episode price for multi-part titles and the
            // movie price otherwise, and any other or null type quotes the episode price. Unlocked
            // multi-part titles add "(Stream)". Example: a locked DJ_SERIES on "Episode 3" priced
            // 15 reads "Play Episode 3 · KES 15".
            val playButtonText = when {
                !isPurchased && isLockedForMainPlay -> {
                    when (movie?.accessType) {
                        AccessType.FREE -> "Play Free"
                        AccessType.DJ_MOVIE, AccessType.DJ_SERIES -> {
                            if (hasMultipleParts) "Play $nextLabel · KES $priceKes"
                            else "Play Now · KES ${movie?.priceKes ?: 10}"
                        }
                        AccessType.PREMIUM -> "Watch with Premium"
                        else -> "Play $nextLabel · KES $priceKes"
                    }
                }
                hasMultipleParts -> "Play $nextLabel (Stream)"
                else -> "Play Now"
            }

            // The click lambda is rebuilt when currentEpisode changes, so the episode id it passes
            // stays current. Holders rather than values go to checkThenPlay, so it reads live
            // state and can write back the checking flag, pending episode, purchase sheet and
            // access decision.
            val onPlayClick = remember(activeIsSeriesState, isPurchasedState, onPlay, activeContentIdState, scope, accessRepo, onNavigateToAuth, currentEpisode) {
                {
                    checkThenPlay(onPlay, scope, movieState, episodesState, activeIsSeriesState, isPurchasedState, purchasedEpisodeIdsState, activeContentIdState, accessRepo, onNavigateToAuth, isCheckingAccessState, pendingEpisodeIdState, customPurchaseMovieState, showPurchaseSheetState, pendingAccessDecisionState, currentEpisode?.id)
                    // The trailing Unit gives the lambda the () -> Unit type that Button's onClick
                    // expects.
                    Unit
                }
            }

            // The button is disabled while isCheckingAccess is true, which stops repeated taps
            // from starting a second check.
            Button(
                onClick = onPlayClick,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = netflixRed, contentColor = textPrimary),
                enabled = !isCheckingAccess
            ) {
                PlayButtonContent(playButtonText, isCheckingAccessState)
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Secondary Purchase / Download Button
            if (hasMultipleParts && currentEpisode != null) {
                // Decides whether the current episode reads as unlocked in the button text: its id
                // or videoId must be in purchasedEpisodeIds. The click does not use this flag;
                // every non-saved case goes to downloadSingleEpisode.
                val isCurrentEpUnlocked = if (!activeIsSeries && movie?.isMultiPart != true) {
                    isDirectPurchase
                } else {
                    purchasedEpisodeIds.contains(currentEpisode.id) || (currentEpisode.videoId != null && purchasedEpisodeIds.contains(currentEpisode.videoId))
                }
                // Download status is looked up in DownloadRepository by episode id each time this
                // composes.
                val isCurrentEpDownloaded = DownloadRepository.isDownloaded(currentEpisode.id)
                val isCurrentEpDownloading = DownloadRepository.isDownloading(currentEpisode.id)

                // A saved episode opens the downloads screen. Every other state, including one
                // already downloading, is handed to downloadSingleEpisode along with the current
                // episode.
                OutlinedButton(
                    onClick = {
                        if (isCurrentEpDownloaded) {
                            onNavigateToDownloads()
                        } else {
                            downloadSingleEpisode(context, scope, movieState, pendingEpisodeIdState, customPurchaseMovieState, accessRepo, activeContentIdState, permissionLauncher, permissionsToRequest, pendingDownloadMovieState, snackbarHostState, onNavigateToDownloads, planBlockDownloadMessageState, showPlanDownloadBlockDialogState, showPurchaseSheetState, currentEpisode)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (isCurrentEpDownloaded) flickaSurface else Color.Transparent,
                        contentColor = textPrimary
                    ),
                    border = BorderStroke(1.dp, if (isCurrentEpDownloaded) flickaCardBorder else netflixRed.copy(alpha = 0.6f))
                ) {
                    // Passes nextLabel as the title, so the texts read like "Download Episode 3
                    // (Offline)".
                    EpisodeDownloadButtonContent(isCurrentEpDownloaded, nextLabel, isCurrentEpDownloading, isCurrentEpUnlocked, priceKes)
                }

                // Value Pack / Full Series Pass button for multi-episode series
                val remainingLockedEps = episodes.filter { ep ->
                    !ep.isUnlocked && !isPurchased && !purchasedEpisodeIds.contains(ep.id) && (ep.videoId == null || !purchasedEpisodeIds.contains(ep.videoId))
                }

                // An episode counts as locked when it is not flagged unlocked, the title is not
                // bought, and neither its id nor its videoId is purchased. The pass appears only
                // when more than one episode is still locked.
                if (!isPurchased && remainingLockedEps.size > 1) {
                    // Each locked episode counts at least 10. For example, prices 0, 15 and 20 sum
                    // to 10 + 15 + 20 = 45.
                    val valuePackPrice = remainingLockedEps.sumOf { it.priceKes.coerceAtLeast(10) }
                    // isNextUp is true once any episode is owned, which switches the wording to
                    // "Remaining N Episodes" and the interior to the partial count.
                    val isNextUp = remainingLockedEps.size < episodes.size
                    Spacer(modifier = Modifier.height(10.dp))
                    // The click builds a one-off DJ_SERIES MovieItem priced at the pack total and
                    // opens the purchase sheet with pendingEpisodeId cleared. The id strips a
                    // leading "dj-" first and trims afterwards, so "dj-123 " becomes
                    // "series_pass_123", while " dj-123" keeps its prefix and becomes
                    // "series_pass_dj-123".
                    OutlinedButton(
                        onClick = {
                            val seriesNameStr = movie?.title ?: "Series"
                            customPurchaseMovie = MovieItem(
                                "series_pass_${activeContentId.removePrefix("dj-").trim()}",
                                if (isNextUp) "$seriesNameStr — Remaining ${remainingLockedEps.size} Episodes" else "$seriesNameStr — Full Series (${episodes.size} Episodes)",
                                posterPath = movie?.posterPath,
                                priceKes = valuePackPrice,
                                accessType = AccessType.DJ_SERIES,
                                djName = movie?.djName ?: "DJ Afro"
                            )
                            pendingEpisodeId = null
                            showPurchaseSheet = true
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color(0xFFFFB300).copy(alpha = 0.10f), contentColor = Color(0xFFFFCA28)),
                        border = BorderStroke(1.dp, Color(0xFFFFB300).copy(alpha = 0.65f)),
                        enabled = true
                    ) {
                        // Hands over the locked list and the pre-summed price; episodesState
                        // supplies the full count for the non-partial wording.
                        SeriesPassContent(isNextUp, remainingLockedEps, valuePackPrice, episodesState)
                    }
                }
            } else {
                // Single Part Movie
                val isMovieDownloaded = DownloadRepository.isDownloaded(activeContentId)
                // The single-item path keys every lookup on activeContentId rather than on an
                // episode id.
                val isMovieDownloading = DownloadRepository.isDownloading(activeContentId)
                val isMoviePaused = DownloadRepository.isPaused(activeContentId)
                // This record supplies the progress for the downloading and paused bars; it is
                // null when the item has never been queued.
                val downloadedItem = DownloadRepository.items.find { it.id == activeContentId }

                // The click checks in a fixed order. Saved opens downloads; downloading shows a
                // snackbar only; paused resumes and then shows a snackbar; purchased calls
                // startDownloadIfAllowed; anything else calls resolveDownloadAccess, which also
                // receives the purchase flags and the sheet holder. Because the saved check comes
                // first, a saved item never reaches purchase code.
                OutlinedButton(
                    onClick = {
                        if (isMovieDownloaded) {
                            onNavigateToDownloads()
                        } else if (isMovieDownloading) {
                            scope.launch { showDownloadInProgressSnackbar(snackbarHostState, onNavigateToDownloads) }
                        } else if (isMoviePaused) {
                            // resumeDownload runs immediately on the click; only the snackbar is
                            // launched in a coroutine.
                            DownloadRepository.resumeDownload(activeContentId, context)
                            scope.launch { showResumedDownloadSnackbar(snackbarHostState, onNavigateToDownloads) }
                        } else if (isPurchased) {
                            scope.launch { startDownloadIfAllowed(accessRepo, movieState, activeContentIdState, permissionLauncher, permissionsToRequest, context, scope, pendingDownloadMovieState, snackbarHostState, onNavigateToDownloads, planBlockDownloadMessageState, showPlanDownloadBlockDialogState) }
                        } else {
                            scope.launch { resolveDownloadAccess(accessRepo, context, onNavigateToAuth, movieState, activeContentIdState, isPurchasedState, isDirectPurchaseState, permissionLauncher, permissionsToRequest, scope, pendingDownloadMovieState, snackbarHostState, onNavigateToDownloads, planBlockDownloadMessageState, showPlanDownloadBlockDialogState, showPurchaseSheetState) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = when {
                            // The container is a solid surface when saved and a half-alpha surface
                            // while downloading or paused; the content colour switches to the
                            // accent while downloading.
                            isMovieDownloaded -> flickaSurface
                            isMovieDownloading -> flickaSurface.copy(alpha = 0.5f)
                            isMoviePaused -> flickaSurface.copy(alpha = 0.5f)
                            else -> Color.Transparent
                        },
                        contentColor = when {
                            isMovieDownloaded -> textPrimary
                            isMovieDownloading -> netflixRed
                            isMoviePaused -> textSecondary
                            else -> textPrimary
                        }
                    ),
                    border = BorderStroke(1.dp, when {
                        // A bought title that has not started downloading gets the neutral border,
                        // while an unbought one gets the translucent accent border.
                        isMovieDownloaded -> flickaCardBorder
                        isMovieDownloading -> netflixRed
                        isMoviePaused -> flickaCardBorder
                        isPurchased -> flickaCardBorder
                        else -> netflixRed.copy(alpha = 0.6f)
                    })
                ) {
                    // The purchase and movie holders are passed through; DownloadStateContent
                    // reads them only in its idle branch.
                    DownloadStateContent(isMovieDownloading, downloadedItem, isMovieDownloaded, isMoviePaused, isPurchasedState, isDirectPurchaseState, movieState)
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            // Collapsible Overview Block
            val overviewText = movie?.overview?.takeIf { it.isNotBlank() }
                ?: "Experience premium Kenyan street cinema dubbed by master DJs. Enjoy nonstop punchlines, commentary, and full-resolution audio mastered for mobile and home entertainment."

            // A missing or blank overview is replaced by fixed promotional text, which
            // ExpandableText collapses to three lines.
            ExpandableText(
                text = overviewText,
                lineHeight = 14,
                maxLines = 3,
                color = textSecondary
            )

            Spacer(modifier = Modifier.height(20.dp))
            // The action row holds four tappable columns spread evenly across the width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The return value of toggleWatchlist becomes isSaved, so the icon, label and
                // toast reflect whatever the repository reports. activeContentId is a delegated
                // local, so the lambda reads the current id on every tap.
                val watchOnClick = remember(catalogueRepo, activeContentIdState, context) {
                    {
                        isSaved = catalogueRepo.toggleWatchlist(activeContentId)
                        Toast.makeText(context, if (isSaved) "Added to My List" else "Removed from My List", Toast.LENGTH_SHORT).show()
                    }
                }
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = watchOnClick)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Icon(
                        imageVector = if (isSaved) Icons.Default.Check else Icons.Default.Add,
                        contentDescription = "My List",
                        tint = if (isSaved) netflixRed else textSecondary,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = if (isSaved) "In List" else "My List",
                        color = if (isSaved) netflixRed else textSecondary,
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                // Rating only flips isRated and shows a toast; nothing in this lambda stores it.
                // movie is read through its delegate at tap time, so the DJ name is current even
                // though context is the only key.
                val rateOnClick = remember(context) {
                    {
                        isRated = !isRated
                        val rateText = if (isRated) "★ Rated 5 Stars! Thanks for supporting ${movie?.djName ?: "DJ Afro"}" else "Rating removed"
                        Toast.makeText(context, rateText, Toast.LENGTH_SHORT).show()
                    }
                }
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = rateOnClick)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Icon(
                        imageVector = if (isRated) Icons.Default.Star else Icons.Default.StarOutline,
                        contentDescription = "Rate",
                        tint = if (isRated) netflixRed else textSecondary,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = if (isRated) "Rated 5★" else "Rate",
                        color = if (isRated) netflixRed else textSecondary,
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                // Builds a plain-text ACTION_SEND with a subject and a body naming the title and
                // DJ, plus a link ending in the content id. createChooser always shows the app
                // picker, and null fields fall back to fixed defaults.
                val shareOnClick = remember(activeContentIdState, context) {
                    {
                        val shareTitle = movie?.title ?: "Kenyan DJ Movie"
                        val sendIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "Watch $shareTitle on Flicka")
                            putExtra(Intent.EXTRA_TEXT, "Watch $shareTitle dubbed by ${movie?.djName ?: "DJ Afro"} on Flicka: https://movies.example/movie/$activeContentId")
                        }
                        context.startActivity(Intent.createChooser(sendIntent, "Share with friends"))
                    }
                }
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = shareOnClick)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Share,
                        contentDescription = "Share",
                        tint = textSecondary,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Share",
                        color = textSecondary,
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                // Shows an informational toast naming the DJ; it has no other effect.
                val toastOnClick = remember(context) {
                    {
                        Toast.makeText(context, "Kenyan Street Dubbed Audio by ${movie?.djName ?: "DJ Afro"}", Toast.LENGTH_SHORT).show()
                    }
                }
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = toastOnClick)
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                        contentDescription = "Audio",
                        tint = netflixRed,
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "DJ Audio",
                        color = netflixRed,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }

            Spacer(modifier = Modifier.height(18.dp))
            // A full-width divider closes the block and separates it from whatever follows in the
            // list.
            HorizontalDivider(thickness = 1.dp, color = dividerDark)

        }
    }
}
