/*
 * Lists the DJs from CatalogueRepository in a scrolling column between a top bar and the app's
 * bottom bar, and passes a tapped DJ's id to onDJClick. The small composables at the end supply
 * the top bar, title, heading, bottom space and button label. DJsScreenSlots wraps them in shared
 * lambdas, which Scaffold, the list and the card's Button take as slots. The list starts empty and
 * fills once the load finishes.
 */
package buzz.flicka.app.ui.djs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.DJItem
import buzz.flicka.app.ui.navigation.FlickaBottomBar
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.dividerDark
import buzz.flicka.app.ui.theme.flickaCard
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import coil.compose.AsyncImage

/** The DJs: each one's card opens its profile through onDJClick. */
@Composable
fun DJsScreen(onDJClick: (String) -> Unit, onNavigate: (String) -> Unit) {
    // Remembered, so recomposition reuses the same repository.
    val repo = remember { CatalogueRepository() }
    var djs by remember { mutableStateOf<List<DJItem>>(emptyList()) }
    // Keyed on Unit, so it loads once per entry into composition. Until then the list shows only
    // the heading and the bottom space.
    LaunchedEffect(Unit) { djs = repo.getTopDJs() }

    // The Scaffold padding is applied to the list, so no card is hidden under the top bar or the
    // bottom bar.
    Scaffold(
        containerColor = flickaDark,
        topBar = DJsScreenSlots.topBar,
        bottomBar = { FlickaBottomBar(currentRoute = Screen.DJs.route, onNavigate = onNavigate) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(content = DJsScreenSlots.heading)
            // Keyed by id, so each DJ id must be unique in the list. The card's lambda captures dj
            // and passes on only its id.
            items(djs, key = { it.id }) { dj -> DJCard(dj, onClick = { onDJClick(dj.id) }) }
            item(content = DJsScreenSlots.bottomSpace)
        }
    }
}

/**
 * One DJ row. The whole row and its Profile button call the same onClick, so either one opens the
 * profile.
 */
@Composable
private fun DJCard(dj: DJItem, onClick: () -> Unit) {
    // clip comes before background and border, so both follow the 12dp corners. clickable covers
    // the whole card before the inner 12dp padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(flickaCard)
            .border(1.dp, flickaCardBorder, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = dj.avatar,
            contentDescription = dj.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(56.dp).clip(CircleShape).background(flickaDark)
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the space left after the avatar and the button,
        // which pushes the button to the trailing edge.
        Column(Modifier.weight(1f)) {
            Text(dj.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = textPrimary)
            Text(dj.tagline, style = MaterialTheme.typography.bodySmall, color = textSecondary)
        }
        // Its content is a RowScope lambda, so the label's text and arrow sit side by side.
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(containerColor = flickaRed),
            contentPadding = PaddingValues(horizontal = 10.dp),
            content = DJsScreenSlots.profileButtonLabel
        )
    }
}

// The top bar: the title over a line.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DJsTopBar() {
    // The divider sits under the app bar in one Column, so together they form the Scaffold's top
    // bar.
    Column {
        TopAppBar(
            title = DJsScreenSlots.title,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = flickaDark)
        )
        HorizontalDivider(thickness = 1.dp, color = dividerDark)
    }
}

// The top bar's title.
@Composable
internal fun DJsTitle() {
    Text("DJs", fontWeight = FontWeight.Black, color = textPrimary)
}

// The list's heading.
@Composable
internal fun LazyItemScope.DJsHeading() {
    // The 12dp top padding leaves a gap between the top bar and the first list item.
    Text(
        "Meet the voices behind your favourite titles",
        style = MaterialTheme.typography.bodyMedium,
        color = textSecondary,
        modifier = Modifier.padding(top = 12.dp)
    )
}

// Room under the last card.
@Composable
internal fun LazyItemScope.DJsBottomSpace() {
    Spacer(Modifier.height(24.dp))
}

// The card button's label.
@Composable
internal fun RowScope.DJProfileButtonLabel() {
    Text("Profile", style = MaterialTheme.typography.labelMedium)
    // It has no content description because the Profile text beside it already names the action.
    Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(14.dp))
}
