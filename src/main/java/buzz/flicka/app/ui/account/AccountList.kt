/*
 * Passes every value and state holder the account rows need through one constructor, then hands
 * each row only its own slice. The MutableState holders are passed by reference, so a row that
 * writes a dialog flag or an input field changes the same holder that other code reads. onNavigate
 * and isUserLoggedIn go to several rows, while context, scope and referralLink go only to the
 * referral row.
 */
package buzz.flicka.app.ui.account

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import buzz.flicka.app.core.network.ConnectedTV
import buzz.flicka.app.core.network.LeaderboardEntryDto
import buzz.flicka.app.data.model.UserProfile
import buzz.flicka.app.ui.theme.flickaDark
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the account screen as one LazyColumn of six items, each handed to its own item class in
 * fixed top-to-bottom order.
 */
@Suppress("NonSkippableComposable")
internal class AccountList(
    private val isUserLoggedIn: Boolean,
    private val displayName: String,
    private val onNavigate: (String) -> Unit,
    private val editDisplayName: MutableState<String>,
    private val user: FirebaseUser?,
    private val context: Context,
    private val referralLink: String,
    private val scope: CoroutineScope,
    private val startScanTv: () -> Unit,
    private val showEditProfileDialog: MutableState<Boolean>,
    private val selectedAvatarColor: MutableState<Color>,
    private val profileState: MutableState<UserProfile?>,
    private val referralPoints: MutableIntState,
    private val availableMovieCredits: MutableState<Int>,
    private val referralCode: MutableState<String>,
    private val customCodeInput: MutableState<String>,
    private val customCodeError: MutableState<String>,
    private val showCustomizeCodeDialog: MutableState<Boolean>,
    private val showEnterReferralDialog: MutableState<Boolean>,
    private val isLoadingLeaderboard: MutableState<Boolean>,
    private val showLeaderboardDialog: MutableState<Boolean>,
    private val leaderboardEntries: MutableState<List<LeaderboardEntryDto>>,
    private val connectedTVs: MutableState<List<ConnectedTV>>,
    private val tvToDisconnect: MutableState<ConnectedTV?>,
    private val showTVConnectDialog: MutableState<Boolean>,
    private val showHelpDialog: MutableState<Boolean>,
    private val showSignOutDialog: MutableState<Boolean>,
) {
    // Builds the LazyColumn from a cached content lambda; holders such as profileState or
    // connectedTVs are not remember keys, so the cached lambda keeps the holder instances it first
    // captured until one of the listed keys changes.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The list content is rebuilt only when one of these captured values changes
        val content: LazyListScope.() -> Unit = remember(
            isUserLoggedIn, displayName, onNavigate, editDisplayName, user,
            context, referralLink, scope, startScanTv
        ) {
            {
                // Each row builds a new item object whenever that row composes and invokes it with
                // the LazyItemScope receiver; no item is given a key, so rows are identified only
                // by their position, 0 to 5.
                item {
                    AccountHeaderItem(isUserLoggedIn, displayName, onNavigate)(this)
                }
                // The same profileState holder also goes to the subscription row, so both rows see
                // one shared profile value.
                item {
                    AccountProfileItem(
                        isUserLoggedIn, editDisplayName, user, onNavigate,
                        showEditProfileDialog, selectedAvatarColor, displayName, profileState
                    )(this)
                }
                item {
                    AccountShortcutsItem(onNavigate)(this)
                }
                item {
                    AccountSubscriptionItem(isUserLoggedIn, onNavigate, profileState)(this)
                }
                // This row takes the most state: points, credits, the code and its edit fields,
                // three dialog flags, and the leaderboard loading flag and entries.
                item {
                    AccountReferralItem(
                        isUserLoggedIn, referralPoints, availableMovieCredits, referralCode,
                        customCodeInput, customCodeError, showCustomizeCodeDialog,
                        context, referralLink, scope, showEnterReferralDialog,
                        isLoadingLeaderboard, showLeaderboardDialog, leaderboardEntries
                    )(this)
                }
                // The last row holds startScanTv, the TV list, the tvToDisconnect holder and the
                // TV connect, help and sign-out dialog flags.
                item {
                    AccountTvHelpSignOutItem(
                        onNavigate, isUserLoggedIn, connectedTVs, tvToDisconnect, startScanTv,
                        showTVConnectDialog, showHelpDialog, showSignOutDialog
                    )(this)
                }
            }
        }
        // background comes before padding, so the dark colour fills the whole area, including the
        // inset, while the rows are laid out inside the padding.
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(flickaDark).padding(padding),
            content = content
        )
    }
}
