/*
 * Draws the plan-and-billing card for a lazy list item. It reads three state holders, the active
 * flag, the plan id and the expiry time in milliseconds, through small private accessors. From
 * these it works out a display name, a price string and an expiry line, then builds a rounded card
 * whose border, top strip, icon, tint and price color all switch on the active flag. Because each
 * `.value` is read during composition, changing any of the three states recomposes the card.
 * Nothing here writes to those states; when there is no subscription, a button hands the
 * subscription route to `onNavigate`.
 */
package buzz.flicka.app.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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

import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaGold
import buzz.flicka.app.ui.theme.flickaPurple
import buzz.flicka.app.ui.theme.flickaRed
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Returns the word with its first letter uppercased.
 */
private fun String.capitalizeWord(): String {
    // Only the first character is uppercased and the rest is kept as is, so "vip" becomes "Vip".
    // An empty string comes back unchanged, which matters because splitting "a__b" yields an empty
    // piece between the two spaces.
    return if (isNotEmpty()) this[0].uppercase() + substring(1) else this
}

/**
 * Helper to extract the current plan ID from state.
 */
private fun currentPlanId(userPlanId: MutableState<String>): String {
    // Reading `.value` here, inside composition, subscribes the caller to changes of the plan id.
    return userPlanId.value
}

/**
 * Helper to read the expiry time of the current plan, if known.
 */
private fun planExpiresAtMs(userPlanExpiresAtMs: MutableState<Long?>): Long? {
    // A null result means no expiry is known, and the card then shows the unlimited-streaming line
    // instead of a date.
    return userPlanExpiresAtMs.value
}

/**
 * Helper to check if a subscription is considered active.
 */
private fun isSubscriptionActive(hasActiveSubscription: MutableState<Boolean>): Boolean {
    // This flag alone decides the active styling, so when it is false the plan id and expiry are
    // ignored even if they hold values.
    return hasActiveSubscription.value
}

/**
 * Renders the Active Plan card showing plan tier, cost, and expiry time.
 */
@Composable
internal fun LazyItemScope.PlanBillingSectionItem(
    hasActiveSubscription: MutableState<Boolean>,
    userPlanId: MutableState<String>,
    userPlanExpiresAtMs: MutableState<Long?>,
    onNavigate: (String) -> Unit,
) {
    // The `LazyItemScope` receiver means this can only be called from inside a lazy list item; the
    // body itself uses no scope members.
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(
            "Your Plan & Billing",
            style = MaterialTheme.typography.titleSmall,
            color = textSecondary,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(10.dp))

        // Determine plan display name
        val planName = if (isSubscriptionActive(hasActiveSubscription)) {
            // Several ids share one label. "monthly", "flicka_vip", "vip_1m" and "vip_all_access"
            // all show "1-Month VIP Pass", and "flicka_premium" and "flicka_max" both show "VIP
            // All-Access" even though their prices differ.
            when (currentPlanId(userPlanId)) {
                "pass_6h" -> "6-Hour Pass"
                "pass_12h" -> "12-Hour Pass"
                "pass_24h" -> "24-Hour Daily Pass"
                "pass_48h" -> "48-Hour Weekend Pass"
                "pass_1w" -> "1-Week Pass"
                "monthly" -> "1-Month VIP Pass"
                "flicka_vip" -> "1-Month VIP Pass"
                "vip_1m" -> "1-Month VIP Pass"
                "vip_all_access" -> "1-Month VIP Pass"
                "flicka_mobile" -> "Flicka Mobile Pass"
                "flicka_premium" -> "VIP All-Access"
                "flicka_max" -> "VIP All-Access"
                else -> if (currentPlanId(userPlanId).isNotBlank()) {
                    // Unknown ids are turned into title case, for example "family_plan_x" becomes
                    // "family plan x" and then "Family Plan X". A blank id falls through to
                    // "Active Streaming Pass".
                    currentPlanId(userPlanId).replace("_", " ").split(" ").joinToString(" ") { it.capitalizeWord() }
                } else {
                    "Active Streaming Pass"
                }
            }
        } else {
            "No Active Subscription"
        }

        // Prices come from a separate table keyed the same way. An unknown id shows "Active"
        // rather than an amount, and an inactive state shows "None".
        val price = if (isSubscriptionActive(hasActiveSubscription)) {
            when (currentPlanId(userPlanId)) {
                "pass_6h" -> "KES 20"
                "pass_12h" -> "KES 25"
                "pass_24h" -> "KES 30"
                "pass_48h" -> "KES 50"
                "pass_1w" -> "KES 175"
                "flicka_mobile" -> "KES 99"
                "monthly" -> "KES 450"
                "flicka_vip" -> "KES 450"
                "vip_1m" -> "KES 450"
                "vip_all_access" -> "KES 450"
                "flicka_premium" -> "KES 199"
                "flicka_max" -> "KES 349"
                else -> "Active"
            }
        } else {
            "None"
        }

        val expiryLine = if (isSubscriptionActive(hasActiveSubscription)) {
            // Read only when the subscription is active, so an expiry left over after the flag
            // turns false is never shown.
            val expiresAt = planExpiresAtMs(userPlanExpiresAtMs)
            if (expiresAt != null) {
                // The formatter uses the device's default locale and time zone, so the same epoch
                // value can read differently across devices. The pattern gives a two-digit day, a
                // short month name, a four-digit year and 24-hour time.
                val date = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(expiresAt))
                "Active plan · Expires $date"
            } else {
                "Active subscription · Unlimited DJ movies streaming"
            }
        } else {
            "You are not currently subscribed to any plan. Direct purchases are KES 10 each."
        }

        // Clipping comes before the background so that the surface color respects the rounded
        // corners. The border is gold at half alpha when the subscription is active, and the plain
        // card border color otherwise.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(flickaSurface)
                .border(
                    1.dp,
                    if (isSubscriptionActive(hasActiveSubscription)) flickaGold.copy(alpha = 0.5f) else flickaCardBorder,
                    RoundedCornerShape(12.dp),
                ),
        ) {
            Column {
                // Gradient strip along the top edge
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(
                            if (isSubscriptionActive(hasActiveSubscription)) {
                                // This is the 4dp strip across the top edge, drawn as a
                                // three-color gradient when active and a two-tone gray gradient
                                // when not.
                                Brush.horizontalGradient(
                                    listOf(flickaPurple, Color(0xFF6366F1), flickaRed),
                                )
                            } else {
                                Brush.horizontalGradient(listOf(Color(0xFF333333), Color(0xFF444444)))
                            },
                        ),
                )

                Column(modifier = Modifier.padding(16.dp)) {
                    // `SpaceBetween` pushes the icon-and-name group to the left edge and the price
                    // to the right edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // `contentDescription` is null, so the icon is decorative and the plan
                            // name text carries the meaning.
                            Icon(
                                imageVector = if (isSubscriptionActive(hasActiveSubscription)) Icons.Default.CheckCircle else Icons.Default.Info,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = if (isSubscriptionActive(hasActiveSubscription)) Color(0xFF00C853) else textSecondary,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                planName,
                                style = MaterialTheme.typography.titleMedium,
                                color = textPrimary,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Text(
                            price,
                            style = MaterialTheme.typography.titleMedium,
                            color = if (isSubscriptionActive(hasActiveSubscription)) flickaGold else textSecondary,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        expiryLine,
                        style = MaterialTheme.typography.bodySmall,
                        color = textSecondary,
                    )

                    // The call-to-action appears only without a subscription. Tapping it passes
                    // `Screen.Subscription.route` to `onNavigate`, which leaves the actual
                    // navigation to the caller.
                    if (!isSubscriptionActive(hasActiveSubscription)) {
                        Spacer(Modifier.height(12.dp))
                        Button(
                            onClick = { onNavigate(Screen.Subscription.route) },
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = netflixRed),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                        ) {
                            Text(
                                "VIEW DJ PLANS",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                color = Color.White,
                            )
                        }
                    }
                }
            }
        }
    }
}
