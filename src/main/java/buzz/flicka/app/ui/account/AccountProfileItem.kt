/*
 * Composable item class that renders nothing when logged out and otherwise a centred column of
 * avatar, name, email details and an edit button. It reads selectedAvatarColor and profileState as
 * Compose state, so changing either recomposes it. Its buttons only write state or launch a
 * coroutine: editing seeds editDisplayName and raises showEditProfileDialog, leaving the dialog to
 * whoever observes those flags, and verification runs SendVerificationEmail in a scope tied to
 * this item.
 */
package buzz.flicka.app.ui.account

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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.data.model.UserProfile
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.launch

/**
 * Profile card of a logged-in user: avatar in the chosen colour, name, email with its verification
 * state, and the edit entry, which starts the edit field from the shown name.
 */
internal class AccountProfileItem(
    private val isUserLoggedIn: Boolean,
    private val editDisplayName: MutableState<String>,
    private val user: FirebaseUser?,
    private val onNavigate: (String) -> Unit,
    private val showEditProfileDialog: MutableState<Boolean>,
    private val selectedAvatarColor: MutableState<Color>,
    private val displayName: String,
    private val profileState: MutableState<UserProfile?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The return comes before any composable call, so the logged-out item is empty, Spacer
        // included.
        if (!isUserLoggedIn) return
        val context = LocalContext.current
        // The scope belongs to this item's composition, so a running send is cancelled if the item
        // leaves composition, for example when scrolled out of the lazy list.
        val scope = rememberCoroutineScope()
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier.size(66.dp).clip(CircleShape).background(selectedAvatarColor.value),
                contentAlignment = Alignment.Center
            ) {
                // First character uppercased, or "F" when that is blank: "ann" gives "A", "" gives
                // "F", and a name starting with a space also gives "F".
                Text(displayName.take(1).uppercase().ifBlank { "F" }, color = Color.White, fontSize = 27.sp, fontWeight = FontWeight.ExtraBold)
            }
            Text(displayName, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            // The Firebase user's email wins; the Firestore profile email is used only when user
            // is null or has no email.
            val email = user?.email ?: profileState.value?.email
            if (!email.isNullOrBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    Text(email, color = textSecondary, fontSize = 11.sp)
                    // When user is null, the label is given false, so a profile-only email shows
                    // as unverified.
                    VerifiedLabel(user?.isEmailVerified == true)()
                }
                // The button needs a live FirebaseUser to send from, so a profile-only email never
                // offers it.
                if (user != null && !user.isEmailVerified) {
                    // launch takes the SendVerificationEmail instance itself as the coroutine
                    // body, which requires it to be a suspend function on CoroutineScope.
                    TextButton(onClick = { scope.launch(block = SendVerificationEmail(user, context)) }) {
                        Text("Send Verification Email")
                    }
                }
            }
            // The edit field is seeded with the shown name before the dialog flag is raised, so
            // the dialog opens with that name rather than an earlier draft.
            TextButton(onClick = {
                editDisplayName.value = displayName
                showEditProfileDialog.value = true
            }) {
                Text("Edit Profile")
            }
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}
