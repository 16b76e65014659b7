/*
 * Referral section for a logged-in user, together with fetchLeaderboard, the suspend call its
 * Leaderboard button runs. The item only reads and writes the state holders it is given: points,
 * credits and code are displayed from them, and the buttons raise dialog flags, seed the customise
 * input from the current code and fill leaderboardEntries. Copy and Share work on referralLink
 * rather than on the bare code, using the passed context for the clipboard and for starting the
 * share chooser, and the leaderboard fetch runs in the passed scope.
 */
package buzz.flicka.app.ui.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.core.network.LeaderboardEntryDto
import buzz.flicka.app.core.network.NetworkClient
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.goldAccent
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The public championship board, empty when it can't be had. */
internal suspend fun fetchLeaderboard(): List<LeaderboardEntryDto> = try {
    // A missing body or leaderboard gives an empty list, and so does any exception, so an empty
    // list stands both for no entries and for a failed request.
    NetworkClient.apiService.getChampionshipLeaderboard().body()?.leaderboard ?: emptyList()
} catch (e: Exception) {
    emptyList()
}

/**
 * Referral card of a logged-in user: points, movie credits, the invite code with copy and share,
 * customising the code, entering a friend's code and the leaderboard.
 */
internal class AccountReferralItem(
    private val isUserLoggedIn: Boolean,
    private val referralPoints: MutableIntState,
    private val availableMovieCredits: MutableState<Int>,
    private val referralCode: MutableState<String>,
    private val customCodeInput: MutableState<String>,
    private val customCodeError: MutableState<String>,
    private val showCustomizeCodeDialog: MutableState<Boolean>,
    private val context: Context,
    private val referralLink: String,
    private val scope: CoroutineScope,
    private val showEnterReferralDialog: MutableState<Boolean>,
    private val isLoadingLeaderboard: MutableState<Boolean>,
    private val showLeaderboardDialog: MutableState<Boolean>,
    private val leaderboardEntries: MutableState<List<LeaderboardEntryDto>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Nothing is drawn for logged-out users, not even the trailing spacer, because the return
        // comes before it.
        if (!isUserLoggedIn) return
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(flickaSurface)
                .padding(16.dp)
        ) {
            Text("Invite friends", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                "Points: ${referralPoints.intValue} · Movie credits: ${availableMovieCredits.value}",
                color = textSecondary,
                fontSize = 12.sp
            )
            // Copy, Share and Customize exist only while a code is known; with a blank code only
            // the lower row appears.
            if (referralCode.value.isNotBlank()) {
                Text(referralCode.value, color = goldAccent, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Row {
                    // The clipboard gets the full invite link under the label "Flicka Invite", not
                    // just the code.
                    TextButton(onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Flicka Invite", referralLink))
                        Toast.makeText(context, "Invite link copied to clipboard!", Toast.LENGTH_SHORT).show()
                    }) { Text("Copy") }
                    // Wrapped in a chooser, so the system shows its app picker on every share
                    // instead of reusing a default app.
                    TextButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, referralLink)
                        context.startActivity(Intent.createChooser(send, "Share Flicka Invite"))
                    }) { Text("Share") }
                    // Opens the customise dialog seeded with the current code and with any earlier
                    // error message cleared.
                    TextButton(onClick = {
                        customCodeInput.value = referralCode.value
                        customCodeError.value = ""
                        showCustomizeCodeDialog.value = true
                    }) { Text("Customize") }
                }
            }
            Row {
                TextButton(onClick = { showEnterReferralDialog.value = true }) { Text("Have a Referral Code?") }
                // The dialog flag is raised before the fetch starts, so the dialog opens at once
                // while loading and shows entries once the coroutine replaces the list.
                TextButton(onClick = {
                    showLeaderboardDialog.value = true
                    scope.launch {
                        // fetchLeaderboard returns an empty list rather than throwing, so the
                        // loading flag is reset once it returns.
                        isLoadingLeaderboard.value = true
                        leaderboardEntries.value = fetchLeaderboard()
                        isLoadingLeaderboard.value = false
                    }
                }) { Text("Leaderboard") }
            }
        }
        // Placed after the card, outside its clipped background, this spacer separates the card
        // from the next list item.
        Spacer(modifier = Modifier.height(20.dp))
    }
}
