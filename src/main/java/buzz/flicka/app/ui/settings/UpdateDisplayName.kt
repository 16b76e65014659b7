/*
 * Changes the signed-in user's display name in two steps, first on the Firebase Auth profile and
 * then in the user's Firestore document, and reports the outcome with a short toast.
 */
package buzz.flicka.app.ui.settings

import android.content.Context
import android.widget.Toast
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

suspend fun updateDisplayName(displayName: String, user: FirebaseUser, context: Context) {
    try {
        val profileUpdates = UserProfileChangeRequest.Builder().setDisplayName(displayName).build()
        user.updateProfile(profileUpdates).await()
    } catch (e: Exception) {
        Toast.makeText(context, "Could not update your name: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        // Returning here skips the Firestore write, so the stored name changes only after the
        // profile update succeeds.
        return
    }
    try {
        val firestore = FirebaseFirestore.getInstance()
        firestore.collection("users").document(user.uid).update("displayName", displayName).await()
        Toast.makeText(context, "Profile updated successfully!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Could not save your name: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
