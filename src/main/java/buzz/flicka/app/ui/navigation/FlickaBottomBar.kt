/*
 * Draws the app's bottom navigation bar from a single route string: every item compares
 * currentRoute with one or more Screen routes to decide whether it is selected, and calls
 * onNavigate with its target route only when it is not already selected. The outer Box stacks two
 * layers. Underneath is a rounded Surface holding a Row of four tabs with an empty slot in the
 * middle. On top, aligned to the Box's top edge, is the circular Plans button, so it rises above
 * the bar. The private helpers share one selected style, a bold label in textPrimary, and keep no
 * state beyond a remembered interaction source and, in NavTabItem, an animated tint.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.common.SmileFace
import buzz.flicka.app.ui.theme.dividerDark
import buzz.flicka.app.ui.theme.navBarActive
import buzz.flicka.app.ui.theme.navBarBackground
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

/**
 * Five-item bottom navigation:
 * Home · Search · Plans · Downloads · Profile
 *
 * Discover is highlighted as Search.
 * "Plans" is the centre item, rendered as a raised FAB.
 */
@Composable
fun FlickaBottomBar(currentRoute: String, onNavigate: (String) -> Unit) {
    // Two-layer structure so the raised Plans FAB can protrude ABOVE
    // the bar's top edge without being clipped by the bar's own bounds.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 92.dp)
            .navigationBarsPadding(),
    ) {
        // Computed outside the Surface because PlansNavFab, placed after the Surface, reads it as
        // well. The Subscription route has no tab in the Row.
        val isSubscription = currentRoute == Screen.Subscription.route
        // Aligned to the bottom so the top of the Box stays free for the raised button. Modifier
        // order puts navigationBarsPadding after heightIn, so the system inset is taken from
        // inside the 92dp minimum. When the content area is 92dp tall, the bar's top edge sits
        // 28dp down (92 − 64). Only the top corners are rounded at 16dp, and the border follows
        // the same shape.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .border(
                    0.5.dp, dividerDark,
                    RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                )
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
            color = navBarBackground,
        ) {
            // The 64dp height fixes the bar's size inside the Surface. SpaceAround spreads five
            // children evenly: four tabs plus the centre Spacer. That keeps Home and Search to the
            // left of the button and Downloads and Profile to its right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 1. Home
                val isHome = currentRoute == Screen.Home.route
                // The guard makes a tap on the already selected tab a no-op, so the same route is
                // never requested twice in a row.
                NavTabItem(
                    icon = Icons.Default.Home, label = "Home", selected = isHome,
                    onClick = { if (!isHome) onNavigate(Screen.Home.route) },
                )

                // 2. Search (also covers Discover)
                val isSearch = currentRoute == Screen.Search.route
                        || currentRoute == Screen.Discover.route
                // Selection covers two routes, but the tab always navigates to Search. Because
                // isSearch is also true on Discover, tapping Search from Discover does nothing.
                NavTabItem(
                    icon = Icons.Default.Search, label = "Search", selected = isSearch,
                    onClick = { if (!isSearch) onNavigate(Screen.Search.route) },
                )

                // 3. Centre gap for the raised FAB
                Spacer(modifier = Modifier.width(64.dp))

                // 4. Downloads
                val isDownloads = currentRoute == Screen.Downloads.route
                // Same pattern as Home: selected on exactly one route, and a tap navigates only
                // when another route is showing.
                NavTabItem(
                    icon = Icons.Default.Download, label = "Downloads", selected = isDownloads,
                    onClick = { if (!isDownloads) onNavigate(Screen.Downloads.route) },
                )

                // 5. Account / Profile (also covers MyFlicka)
                val isProfile = currentRoute == Screen.Account.route
                        || currentRoute == Screen.MyFlicka.route
                // Selected on Account or MyFlicka, but a tap always targets Account. From MyFlicka
                // the tap does nothing, since isProfile is already true there.
                NavTabItem(
                    icon = Icons.Default.Person, label = "Profile", selected = isProfile,
                    onClick = { if (!isProfile) onNavigate(Screen.Account.route) },
                )
            }
        }
        // Declared after the Surface, so the Box draws it on top of the bar. Its 56dp circle fits
        // over the 64dp Spacer gap. With the 4dp offset and a 92dp content area, the circle spans
        // 4dp to 60dp from the top, rising 24dp above the bar's 28dp top edge.
        PlansNavFab(
            selected = isSubscription,
            onClick = { if (!isSubscription) onNavigate(Screen.Subscription.route) },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = 4.dp),
        )
    }
}

/** Raised "Plans" FAB that leads to the subscription screen. */
@Composable
private fun PlansNavFab(selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // indication = null turns off the ripple. The whole Column, circle and label together, is the
    // tap target.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // shadow comes before clip in the chain, so the glow is drawn outside the circle instead
        // of being cut off. When selected, the elevation doubles from 6dp to 12dp and a faint
        // white ring is added through then(). When not selected, then() adds an empty Modifier.
        Box(
            modifier = Modifier
                .size(56.dp)
                .shadow(
                    elevation = if (selected) 12.dp else 6.dp,
                    shape = CircleShape,
                    ambientColor = navBarActive.copy(alpha = 0.4f),
                    spotColor = navBarActive.copy(alpha = 0.4f),
                )
                .clip(CircleShape)
                .background(navBarActive)
                .then(if (selected) Modifier.border(2.dp, Color.White.copy(alpha = 0.25f), CircleShape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // The tint stays white in both states. Selection shows only through the shadow, the
            // ring and the label below.
            Icon(
                imageVector = Icons.Default.WorkspacePremium,
                contentDescription = "Plans",
                modifier = Modifier.size(28.dp),
                tint = Color.White,
            )
        }
        Spacer(modifier = Modifier.height(2.dp))
        // Follows the same selected style as NavTabItem's label (textPrimary and bold), so the
        // button reads as part of the same row.
        Text(
            text = "Plans",
            color = if (selected) textPrimary else textSecondary,
            fontSize = 10.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/** A single nav tab: pill surface on selection + animated icon tint. */
@Composable
private fun NavTabItem(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    // Only the icon colour animates, springing between navBarActive and textSecondary. The capsule
    // background and the label change at once on recomposition.
    val iconTint by animateColorAsState(
        targetValue = if (selected) navBarActive else textSecondary,
        animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
        label = "iconTint",
    )
    // padding comes after clickable, so the 8dp by 6dp padding lies inside the tap area and
    // enlarges the target beyond the capsule. The 12dp clip rounds the drawn bounds of the whole
    // item.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Capsule surface behind icon on selection
        Box(
            modifier = Modifier
                .width(48.dp)
                .height(28.dp)
                .background(
                    color = if (selected) navBarActive.copy(alpha = 0.15f) else Color.Transparent,
                    shape = RoundedCornerShape(14.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon's contentDescription repeats the visible label, so accessibility services
            // read the same word that is on screen.
            Icon(imageVector = icon, contentDescription = label,
                modifier = Modifier.size(22.dp), tint = iconTint)
        }
        // The 3dp gap separates capsule and label here. PlansNavFab uses 2dp.
        Spacer(modifier = Modifier.height(3.dp))
        // maxLines = 1 keeps each label on one line, so every tab keeps the same height in the
        // 64dp Row.
        Text(label, color = if (selected) textPrimary else textSecondary,
            fontSize = 10.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1)
    }
}

/** Profile tab variant that uses a smiley avatar instead of a Material icon. */
@Composable
private fun ProfileNavTabItem(label: String, selected: Boolean, onClick: () -> Unit) {
    // Same layout, padding and 48dp by 28dp capsule as NavTabItem, but it shows a small square
    // tile in place of an icon and has no animated tint.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            modifier = Modifier
                .width(48.dp)
                .height(28.dp)
                .background(
                    color = if (selected) navBarActive.copy(alpha = 0.15f) else Color.Transparent,
                    shape = RoundedCornerShape(14.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // A 22dp tile with 4dp corners, matching the icon size used by NavTabItem. When
            // selected it turns netflixRed and gains a 1.5dp textPrimary border; otherwise it uses
            // the fixed colour given inline, with a zero-width transparent border.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (selected) netflixRed else Color(0xFF0075FF))
                    .border(
                        width = if (selected) 1.5.dp else 0.dp,
                        color = if (selected) textPrimary else Color.Transparent,
                        shape = RoundedCornerShape(4.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // SmileFace is given the tile's full 22dp area and is clipped to its rounded
                // corners.
                SmileFace(modifier = Modifier.fillMaxSize())
            }
        }
        Spacer(modifier = Modifier.height(3.dp))
        // Uses the same selected text style as NavTabItem, so either tab variant lines up with the
        // rest of the Row.
        Text(label, color = if (selected) textPrimary else textSecondary,
            fontSize = 10.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1)
    }
}
