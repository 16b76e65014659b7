/*
 * Holds reusable composable lambdas for the My Flicka screen: a 1 dp tab-row divider and the
 * content of an explore button. As top-level values, the same lambda instances are reused on every
 * recomposition.
 */
package buzz.flicka.app.ui.myflicka

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import buzz.flicka.app.ui.theme.dividerDark

// Shared composable lambdas used by MyFlickaScreen

internal val tabRowDivider: @Composable () -> Unit = {
    HorizontalDivider(thickness = 1.dp, color = dividerDark)
}
/**
 * Needs a RowScope receiver, so it only fits a Row-based slot such as a button's content; the icon
 * has no description because the text beside it labels it.
 */
internal val exploreCatalogueButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector        = Icons.Default.Explore,
        contentDescription = null,
        modifier           = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("Explore Catalogue", style = MaterialTheme.typography.labelLarge)
}
