package buzz.flicka.app.data.catalogue

import buzz.flicka.app.data.model.MovieItem

import java.util.Comparator

/** Sort realtime items by numeric ID (with the "dj-" prefix stripped), highest first */
private class RealtimeSyncOrder : Comparator<MovieItem> {
    override fun compare(a: MovieItem, b: MovieItem): Int {
        // IDs that don't parse count as 0, so "dj-42" compares as 42 but "dj-x" as 0.
        val idA = a.id.replace("dj-", "").toLongOrNull() ?: 0L
        val idB = b.id.replace("dj-", "").toLongOrNull() ?: 0L
        return idB.compareTo(idA) // higher id first
    }
}
