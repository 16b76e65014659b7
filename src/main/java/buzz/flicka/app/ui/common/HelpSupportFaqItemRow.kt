/*
 * Draws one row of a lazy FAQ list as a bordered card. Whether the card looks expanded depends on
 * one shared index. Each row compares its own FAQ index to that shared state, and each tap goes
 * through a remembered toggle object built from the row's current state.
 */
package buzz.flicka.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.netflixRed

/** Item content of the FAQ list: a card that expands or collapses the FAQ entry when tapped. */
internal class HelpSupportFaqItemRow(
  private val items: List<*>,
  private val expandedFaqIndex: MutableIntState,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
    index: Int,
  ) {
    // The list holds FAQ indices rather than FAQ entries, so the cast fails if an element is not
    // an Int. The resulting index is then used to look up FAQS.
    val faqIndex = items.get(index) as Int
    val item = FAQS.get(faqIndex)
    // Example: if the shared state holds 2, the row whose FAQ index is 2 draws the red border,
    // while rows for 0 or 1 stay collapsed.
    val expanded = expandedFaqIndex.intValue == faqIndex
    val toggle =
      remember(expanded, faqIndex) {
        // The toggle is keyed on expanded and faqIndex, so it is rebuilt whenever the row's
        // expanded flag flips instead of keeping an outdated one.
        HelpSupportFaqToggle(expanded, faqIndex, expandedFaqIndex)
      }
    Surface(
      modifier = Modifier.fillMaxWidth().bounceClick(onClick = toggle),
      shape = RoundedCornerShape(10.dp),
      color = flickaSurface,
      border = BorderStroke(0.5.dp, if (expanded) netflixRed.copy(alpha = 0.5f) else flickaCardBorder),
    ) {
      HelpSupportFaqContent(expanded, item)
    }
  }
}
