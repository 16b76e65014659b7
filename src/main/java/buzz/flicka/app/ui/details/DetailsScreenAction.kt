package buzz.flicka.app.ui.details

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.model.MovieItem

// Deferred action that keeps the details screen values it needs and runs the screen's handler on invoke.
internal class DetailsScreenAction(
    private val context: Context,
    private val flag: Boolean,
    private val onPlay: (String, String, String?) -> Unit,
    private val contentId: String,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
    private val fourthState: MutableState<*>,
    private val fifthState: MutableState<*>,
    private val sixthState: MutableState<*>,
    private val seventhState: MutableState<*>,
    private val eighthState: MutableState<*>,
    private val ninthState: MutableState<*>,
    private val tenthState: MutableState<*>,
) : () -> Any? {

    /**
     * Each call reads the shared state holders afresh, so the handler sees the values current at
     * invoke time, not at construction.
     */
    override fun invoke(): Any? {
        // The context and callback are held for the lifetime of this object.
        return onDetailsScreenAction(
            context, flag, onPlay, contentId, firstState, secondState, thirdState, fourthState, fifthState,
            sixthState, seventhState, eighthState, ninthState, tenthState
        )
    }
}

/**
 * The purchase sheet's success handler: closes the sheet, records what it sold (the whole title
 * when it showed no custom item, else that episode, pass or selection) and plays the title, with
 * the pending episode when there is one. The states are, in order: showPurchaseSheet,
 * customPurchaseMovie, pendingEpisodeId, isPurchased, isDirectPurchase, purchasedEpisodeIds,
 * isBulkSelecting, selectedEpisodeIds, isEligibleForTrial and pendingAccessDecision.
 */
@Suppress("UNCHECKED_CAST")
internal fun onDetailsScreenAction(
    context: Context,
    isSeries: Boolean,
    onPlay: (String, String, String?) -> Unit,
    contentId: String,
    showPurchaseSheet: MutableState<*>,
    customPurchaseMovie: MutableState<*>,
    pendingEpisodeId: MutableState<*>,
    isPurchased: MutableState<*>,
    isDirectPurchase: MutableState<*>,
    purchasedEpisodeIds: MutableState<*>,
    isBulkSelecting: MutableState<*>,
    selectedEpisodeIds: MutableState<*>,
    isEligibleForTrial: MutableState<*>,
    pendingAccessDecision: MutableState<*>
): Any? {
    val sold = customPurchaseMovie.value as MovieItem?
    val selected = selectedEpisodeIds.value as Set<String>
    (showPurchaseSheet as MutableState<Boolean>).value = false
    AccessControlRepository.markPurchased(sold?.id ?: contentId)
    if (sold == null) {
        (isPurchased as MutableState<Boolean>).value = true
        (isDirectPurchase as MutableState<Boolean>).value = true
    } else {
        val owned = purchasedEpisodeIds as MutableState<Set<String>>
        owned.value = owned.value + sold.id + selected
    }
    (isBulkSelecting as MutableState<Boolean>).value = false
    (selectedEpisodeIds as MutableState<Set<String>>).value = emptySet()
    (isEligibleForTrial as MutableState<Boolean>).value = false
    (pendingAccessDecision as MutableState<Any?>).value = null
    Toast.makeText(context, "Purchase complete", Toast.LENGTH_SHORT).show()
    onPlay(contentId, if (isSeries) "dj_series" else "dj_movie", pendingEpisodeId.value as String?)
    return Unit
}
