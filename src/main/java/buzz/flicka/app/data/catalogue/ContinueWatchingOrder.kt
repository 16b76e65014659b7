package buzz.flicka.app.data.catalogue

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot

import java.util.Comparator

// Orders continue-watching documents by "updatedAt", newest first; missing timestamps count as 0
private class ContinueWatchingOrder : Comparator<DocumentSnapshot> {
    override fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int {
        val tsA = a.getTimestamp("updatedAt")?.toDate()?.time ?: 0L
        val tsB = b.getTimestamp("updatedAt")?.toDate()?.time ?: 0L
        // Comparing b to a puts the newest first; documents without updatedAt count as 0 and sort
        // last.
        return tsB.compareTo(tsA) // most recent first
    }
}
