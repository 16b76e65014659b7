/*
 * Arranges the rows of the downloads list from lists and state holders the caller passes in. The
 * header is always the first row, and each later section is added only when its list is non-empty.
 * The dialog flags and the item waiting for deletion are hoisted MutableState values, so child
 * rows can set them and the caller's dialogs react.
 */
package buzz.flicka.app.ui.downloads

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.download.DownloadedMovie
import buzz.flicka.app.data.model.WatchProgressItem
import buzz.flicka.app.ui.theme.flickaDark

/**
 * Scaffold body of the downloads screen: storage header, continue-watching row,
 * in-progress downloads and finished downloads in one scrolling list.
 */
@Composable
internal fun DownloadsScreenPaddedContent(
    padding: PaddingValues,
    onNavigate: (String) -> Unit,
    downloadedItems: List<DownloadedMovie>,
    storageStats: Triple<String, String, Float>,
    actualFlickaMb: Int,
    inProgressItems: List<DownloadedMovie>,
    onPlayDownloaded: (String) -> Unit,
    context: Context,
    showSettingsDialog: MutableState<Boolean>,
    continueWatchingList: MutableState<List<WatchProgressItem>>,
    itemToDelete: MutableState<DownloadedMovie?>,
    showDeleteConfirmDialog: MutableState<Boolean>
) {
    // The background is applied before the padding, so the dark color also fills the scaffold
    // inset area. The scaffold padding comes before the extra 20dp horizontal inset, so the two
    // add up.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(flickaDark)
            .padding(padding)
            .padding(horizontal = 20.dp)
    ) {
        item {
            DownloadsHeader(
                onNavigate = onNavigate,
                showSettingsDialog = showSettingsDialog,
                downloadedItems = downloadedItems,
                actualFlickaMb = actualFlickaMb,
                inProgressItems = inProgressItems,
                storageStats = storageStats
            )
        }

        // Reading the value here during composition means a change to this state recomposes the
        // list and adds or removes the row.
        if (continueWatchingList.value.isNotEmpty()) {
            item {
                ContinueWatchingSection(onNavigate = onNavigate, continueWatchingList = continueWatchingList)
            }
        }

        if (inProgressItems.isNotEmpty()) {
            item {
                InProgressHeader(inProgressItems = inProgressItems)
            }

            // Keys by id let rows keep their state as progress changes. Both lists share one key
            // space, so an id must not repeat within or across them, or the LazyColumn throws.
            items(inProgressItems, key = { it.id }) { movie ->
                InProgressDownloadItem(
                    movie, onPlayDownloaded, context,
                    itemToDelete, showDeleteConfirmDialog
                )
            }

            item {
                InProgressFooter()
            }
        }

        if (downloadedItems.isNotEmpty()) {
            item {
                DownloadedSectionHeader()
            }

            items(downloadedItems, key = { it.id }) { movie ->
                DownloadedItem(
                    movie, onPlayDownloaded, itemToDelete, showDeleteConfirmDialog
                )
            }

            item {
                DiscoverButtonItem(onNavigate = onNavigate)
            }
        } else {
            item {
                EmptyDownloadsItem(onNavigate = onNavigate)
            }
        }
    }
}
