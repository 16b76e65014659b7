/*
 * Grid item that reads the current load error from shared state and passes it to GenreErrorState.
 */
package buzz.flicka.app.ui.genre

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class GenreErrorItem(
    private val loadErrorState: MutableState<String?>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        // This item must only be composed while the error state holds a value, because a null here
        // throws.
        val error = loadErrorState.value!!
        GenreErrorState(error) { }
    }
}
