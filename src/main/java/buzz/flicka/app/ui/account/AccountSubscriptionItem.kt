/*
 * Renders the subscription card in the account list for a logged-in user. It reads the profile
 * from the shared state, decides whether a plan is active from the tier and the expiry time, and
 * styles the border, icon, title, action label and description from that one flag. Tapping
 * anywhere on the card passes the subscription route to the navigation callback.
 */
package buzz.flicka.app.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import buzz.flicka.app.data.model.SubscriptionTier
import buzz.flicka.app.data.model.UserProfile
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.flickaPurple
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Account list item showing the subscription status card for a logged-in user.
 * Tapping the card navigates to the subscription screen.
 */
internal class AccountSubscriptionItem(
    private val isUserLoggedIn: Boolean,
    private val onNavigate: (String) -> Unit,
    private val profileState: MutableState<UserProfile?>
) {
    /**
     * Invoked once per composition of the list item; reading profileState.value here makes the
     * card recompose when the profile changes.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        itemScope.run {
            // When logged out the item emits nothing at all, including the trailing spacer, so no
            // empty gap is left in the list.
            if (!isUserLoggedIn) return@run

            val profile = profileState.value
            // A null profile falls back to NONE, which makes the card show the no-plan state.
            val tier = profile?.subscriptionTier ?: SubscriptionTier.NONE
            // Active needs both a non-NONE tier and an expiry later than now; a null expiry counts
            // as 0, so a paid tier with no expiry reads as inactive. The check runs only when the
            // item recomposes, so passing the expiry time does not by itself change the card.
            val isSubscriptionActive = tier != SubscriptionTier.NONE &&
                    (profileState.value?.subscriptionExpiresAt ?: 0L) > System.currentTimeMillis()

            // The accent is used only for the border; the icon and action label repeat the same
            // literal colour separately.
            val accentColor = if (isSubscriptionActive) Color(0xFF00C853) else flickaPurple
            val accentAlpha = if (isSubscriptionActive) 0.5f else 0.4f

            // Modifier order matters: the outer horizontal padding sits outside the clip, clip
            // comes before the gradient so it is rounded, and the final padding is inner spacing
            // inside the clickable area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                if (isSubscriptionActive) Color(0xFF1E3A2F) else Color(0xFF2C1654),
                                flickaSurface
                            )
                        )
                    )
                    .border(1.dp, accentColor.copy(alpha = accentAlpha), RoundedCornerShape(12.dp))
                    .clickable { onNavigate(Screen.Subscription.route) }
                    .padding(18.dp)
            ) {
                // SpaceBetween pushes the icon and title group to the start and the action label
                // to the end.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = if (isSubscriptionActive) Icons.Filled.CheckCircle else Icons.Filled.Star,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = if (isSubscriptionActive) Color(0xFF00C853) else netflixRed
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // With an active plan the tier title is shown, falling back to "Active
                        // Plan" when no title comes through.
                        Text(
                            text = if (isSubscriptionActive)
                                profileState.value?.subscriptionTier?.title ?: "Active Plan"
                            else
                                "No Active Plan",
                            color = textPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    // This label is not separately clickable; the tap is handled by the whole
                    // card.
                    Text(
                        text = if (isSubscriptionActive) "Manage" else "View Plans",
                        color = if (isSubscriptionActive) Color(0xFF00C853) else netflixRed,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Null when there is no profile, no expiry, or an expiry of zero or less; it is
                // computed in both states but only shown when active.
                val expiryFormatted = profile?.subscriptionExpiresAt?.takeIf { it > 0 }?.let { expiry ->
                    val fmt = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())
                    // The expiry is treated as epoch milliseconds, matching the comparison with
                    // System.currentTimeMillis(), and is formatted in the device's default locale
                    // and time zone.
                    fmt.format(Date(expiry))
                }

                Text(
                    text = if (isSubscriptionActive) {
                        // With no formatted expiry the sentence simply reads "Unlimited DJ
                        // streaming active. Stream-only access."
                        val validityDesc = if (expiryFormatted != null) {
                            " until $expiryFormatted"
                        } else {
                            ""
                        }
                        "Unlimited DJ streaming active$validityDesc. Stream-only access."
                    } else {
                        "You are currently on Pay-As-You-Go. Get a pass starting from KES 20 to stream unlimited DJ movies."
                    },
                    color = textSecondary,
                    lineHeight = 18.sp,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Vertical gap after the card, part of the same list item.
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}
