/*
 * Menu-entry click handler that stores the chosen downloaded movie as the deletion target and sets
 * the flag that asks for confirmation.
 */
package buzz.flicka.app.ui.downloads

import androidx.compose.runtime.MutableState
import buzz.flicka.app.data.download.DownloadedMovie

internal class DeleteFromMenuAction(
    private val item: DownloadedMovie,
    private val itemToDelete: MutableState<DownloadedMovie?>,
    private val showDeleteConfirmDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        itemToDelete.value = item
        showDeleteConfirmDialog.value = true
    }
}
