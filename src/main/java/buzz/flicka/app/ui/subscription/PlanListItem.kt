/*
 * Renders one subscription plan as a tappable card inside a lazy list. The card shows the plan's
 * name, badge, price, optional regular price, feature list and a checkout button. The class holds
 * the plan list and the shared selection, user and checkout states, so each index only picks a
 * plan and draws it. Tapping the card goes through selectPlanAction, and tapping the button goes
 * through planCheckoutAction. Both actions get the same selectedPlan holder, so they work on one
 * shared selection.
 */
package buzz.flicka.app.ui.subscription

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.common.bounceClick
import buzz.flicka.app.ui.theme.DividerDark
import buzz.flicka.app.ui.theme.FlickaCardBorder
import buzz.flicka.app.ui.theme.FlickaSurface
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary
import buzz.flicka.app.ui.theme.TextTertiary
import com.google.firebase.auth.FirebaseUser

/**
 * The selectedPlan and showPaystackCheckout holders are shared with whoever created this object,
 * so every card built from one instance sees the same selection and checkout flag.
 */
internal class PlanListItem(
    private val items: List<OfficialPlan>,
    private val selectedPlan: MutableState<OfficialPlan?>,
    private val user: State<FirebaseUser?>,
    private val context: Context,
    private val onNavigateToAuth: () -> Unit,
    private val showPaystackCheckout: MutableState<Boolean>
) {
    /**
     * Draws the card for items[index], so index must be within 0 until items.size or the lookup
     * throws. A 20.dp spacer follows the card.
     */
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Plans are matched by id, not by object identity, so a selected copy with the same id
        // still highlights this card.
        val plan = items[index]
        // A null selection makes this false for every card.
        val isSelected = selectedPlan.value?.id == plan.id
        // The "pass_24h" id gets special styling on the card, badge and name, whether or not it is
        // selected.
        val isPass24h = plan.id == "pass_24h"
        // Border and name colour use isSelected || isPass24h, so the 24h pass always has the thick
        // red border. Its faint red background needs both conditions, so it only shows once that
        // pass is selected.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (isPass24h && isSelected) NetflixRed.copy(alpha = 0.08f) else FlickaSurface
                )
                .border(
                    width = if (isSelected || isPass24h) 1.8.dp else 1.dp,
                    color = if (isSelected || isPass24h) NetflixRed else FlickaCardBorder,
                    shape = RoundedCornerShape(16.dp)
                )
                .bounceClick(
                    onClick = remember(plan) {
                        // remember runs selectPlanAction during composition and caches its result,
                        // so the returned value is the click handler. It is rebuilt only when plan
                        // changes, not on every recomposition.
                        selectPlanAction(
                            plan = plan,
                            selectedPlan = selectedPlan
                        )
                    }
                )
                .padding(24.dp)
        ) {
            Column {
                // SpaceBetween keeps the name at the start and pushes any badge to the far end of
                // the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = plan.name.uppercase(),
                        color = if (isSelected || isPass24h) NetflixRed else TextSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp
                    )
                    // Order matters here. The 24h pass shows its fixed label even if it is also
                    // marked popular, and a plan that is neither gets no badge, so the name sits
                    // alone in the row.
                    when {
                        isPass24h -> {
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = NetflixRed
                            ) {
                                Text(
                                    text = "MOST FLEXIBLE",
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        // Popular plans get an outlined badge on the surface colour, a quieter
                        // look than the solid red pass badge.
                        plan.popular -> {
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = FlickaSurface,
                                border = BorderStroke(1.dp, NetflixRed.copy(alpha = 0.6f))
                            ) {
                                // The badge wording comes from popularBadgeLabel rather than a
                                // fixed string.
                                Text(
                                    text = plan.popularBadgeLabel(),
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = NetflixRed,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Bottom alignment seats the small duration text on the baseline area of the 52.sp
                // price. For example, priceKes 500 and durationLabel "month" read "KES 500 /
                // month".
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom
                ) {
                    Text(
                        text = "KES ${plan.priceKes}",
                        color = TextPrimary,
                        fontSize = 52.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-1.5).sp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "/ ${plan.durationLabel}",
                        color = TextSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // The struck-through regular price appears only when regularPriceKes is set. A
                // null value leaves just the current price.
                if (plan.regularPriceKes != null) {
                    Text(
                        text = "Regular KES ${plan.regularPriceKes}",
                        color = TextTertiary,
                        textDecoration = TextDecoration.LineThrough,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))
                HorizontalDivider(thickness = 0.8.dp, color = DividerDark)
                Spacer(modifier = Modifier.height(8.dp))

                // Each feature string becomes its own row with 7.dp of vertical padding. An empty
                // list leaves only the divider and the spacers above the button.
                plan.features.forEach { feature ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 7.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // contentDescription is null because the check mark only decorates the
                        // text beside it.
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = NetflixRed
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = feature,
                            color = TextPrimary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))
                Button(
                    onClick = remember(user, context, onNavigateToAuth, plan) {
                        // As with the card click, remember caches the handler that
                        // planCheckoutAction returns. The key includes the user State holder, not
                        // its value, so a sign-in does not by itself rebuild the handler. Passing
                        // the holder lets the action read whatever value it has when invoked.
                        planCheckoutAction(
                            plan = plan,
                            context = context,
                            onNavigateToAuth = onNavigateToAuth,
                            selectedPlan = selectedPlan,
                            user = user,
                            showPaystackCheckout = showPaystackCheckout
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .bounceClick(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = NetflixRed,
                        contentColor = Color.White
                    )
                ) {
                    // The button text is built from the plan by ButtonLabel rather than being
                    // fixed here.
                    ButtonLabel(plan = plan)
                }
            }
        }

        // The spacer sits outside the card's Box, so it separates consecutive cards in the list
        // instead of padding the inside of this one.
        Spacer(modifier = Modifier.height(20.dp))
    }
}
