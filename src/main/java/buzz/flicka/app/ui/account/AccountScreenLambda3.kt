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
 * Builds the account screen as one LazyColumn of six items, each handed to its own numbered item
 * class in fixed top-to-bottom order.
 */
@Suppress("NonSkippableComposable")
internal class AccountScreenLambda3(
    private val isUserLoggedIn: Boolean,
    private val displayName: String,
    private val onNavigate: (String) -> Unit,
    private val editDisplayNameDelegate: MutableState<String>,
    private val user: FirebaseUser?,
    private val context: Context,
    private val referralLink: String,
    private val scope: CoroutineScope,
    private val startScanTv: () -> Unit,
    private val showEditProfileDialogDelegate: MutableState<Boolean>,
    private val selectedAvatarColorDelegate: MutableState<Color>,
    private val profileDelegate: MutableState<UserProfile?>,
    private val referralPointsDelegate: MutableIntState,
    private val availableMovieCreditsDelegate: MutableState<Int>,
    private val referralCodeDelegate: MutableState<String>,
    private val customCodeInputDelegate: MutableState<String>,
    private val customCodeErrorDelegate: MutableState<String>,
    private val showCustomizeCodeDialogDelegate: MutableState<Boolean>,
    private val showEnterReferralDialogDelegate: MutableState<Boolean>,
    private val isLoadingLeaderboardDelegate: MutableState<Boolean>,
    private val showLeaderboardDialogDelegate: MutableState<Boolean>,
    private val leaderboardEntriesDelegate: MutableState<List<LeaderboardEntryDto>>,
    private val connectedTVsDelegate: MutableState<List<ConnectedTV>>,
    private val tvToDisconnectDelegate: MutableState<ConnectedTV?>,
    private val showTVConnectDialogDelegate: MutableState<Boolean>,
    private val showHelpDialogDelegate: MutableState<Boolean>,
    private val showSignOutDialogDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The list content is rebuilt only when one of these captured values changes
        val content: LazyListScope.() -> Unit = remember(
            isUserLoggedIn, displayName, onNavigate, editDisplayNameDelegate, user,
            context, referralLink, scope, startScanTv
        ) {
            {
                // State holders absent from the remember keys are still captured here; if a caller
                // swaps in a different holder instance, this lambda keeps the first one until a
                // key changes.
                item {
                    // Each item class is constructed again whenever its item composes, then
                    // invoked with the LazyItemScope receiver.
                    AccountScreenLambda3Item1(isUserLoggedIn, displayName, onNavigate)(this)
                }
                item {
                    AccountScreenLambda3Item2(
                        isUserLoggedIn, editDisplayNameDelegate, user, onNavigate,
                        showEditProfileDialogDelegate, selectedAvatarColorDelegate, displayName, profileDelegate
                    )(this)
                }
                item {
                    AccountScreenLambda3Item3(onNavigate)(this)
                }
                item {
                    AccountSubscriptionItem(isUserLoggedIn, onNavigate, profileDelegate)(this)
                }
                // This item takes the most inputs: referral points, credits, code editing,
                // leaderboard dialog state, plus the context, link and scope captured above.
                item {
                    AccountScreenLambda3Item5(
                        isUserLoggedIn, referralPointsDelegate, availableMovieCreditsDelegate, referralCodeDelegate,
                        customCodeInputDelegate, customCodeErrorDelegate, showCustomizeCodeDialogDelegate,
                        context, referralLink, scope, showEnterReferralDialogDelegate,
                        isLoadingLeaderboardDelegate, showLeaderboardDialogDelegate, leaderboardEntriesDelegate
                    )(this)
                }
                item {
                    AccountScreenLambda3Item6(
                        onNavigate, isUserLoggedIn, connectedTVsDelegate, tvToDisconnectDelegate, startScanTv,
                        showTVConnectDialogDelegate, showHelpDialogDelegate, showSignOutDialogDelegate
                    )(this)
                }
            }
        }
        // Padding comes after the background, so the dark color fills the whole area including the
        // insets while items sit inside them.
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(flickaDark).padding(padding),
            content = content
        )
    }
}
