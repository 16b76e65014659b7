/*
 * Renders the dialog's submit button, which writes a request document to the Firestore collection
 * movie_requests from shared dialog state. A click launches a coroutine on the given scope, raises
 * the shared submitting flag, builds the record from the title and note inputs plus the signed-in
 * user, awaits the write and reports the outcome in a toast. The same submitting flag also
 * disables the cancel button through the shared state, and it shows a spinner in place of the
 * label until the write finishes.
 */
package buzz.flicka.app.ui.details

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.theme.NetflixRed
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

internal class SubmitButtonSection(
    private val scope: CoroutineScope,
    private val authUser: FirebaseUser?,
    private val context: Context,
    private val isSubmitting: MutableState<Boolean>,
    private val requestSeasonInput: MutableState<String>,
    private val userNote: MutableState<String>,
    private val showRequestSeasonDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                scope.launch {
                    // Set before the first await so recomposition renders the button disabled
                    // while this write is pending.
                    isSubmitting.value = true
                    try {
                        val db = FirebaseFirestore.getInstance()
                        // A blank note falls back to a default message, and the title is trimmed;
                        // with no signed-in user the record gets userId guest and an empty email,
                        // as it also does when the signed-in user has no email.
                        val mappedData = hashMapOf(
                            "movieTitle" to requestSeasonInput.value.trim(),
                            "message" to userNote.value.ifBlank { "Please translate and upload next season." },
                            "userId" to (if (authUser != null) authUser.uid else "guest"),
                            "userEmail" to (if (authUser != null) authUser.email ?: "" else ""),
                            "status" to "pending",
                            "createdAt" to FieldValue.serverTimestamp(),
                        )
                        db.collection("movie_requests").add(mappedData).await()
                        Toast.makeText(
                            context,
                            "Request submitted! We'll notify you when uploaded.",
                            Toast.LENGTH_LONG,
                        ).show()
                        // The dialog closes only on success; on failure it stays open with its
                        // inputs intact so the user can retry.
                        showRequestSeasonDialog.value = false
                    } catch (e: Exception) {
                        Toast.makeText(
                            context,
                            "Failed to submit request: ".plus(e.message),
                            Toast.LENGTH_SHORT,
                        ).show()
                    } finally {
                        // Runs after both success and failure, so the button is re-enabled either
                        // way.
                        isSubmitting.value = false
                    }
                }
            },
            enabled = !isSubmitting.value && requestSeasonInput.value.isNotBlank(),
            colors = ButtonDefaults.buttonColors(NetflixRed),
        ) {
            if (isSubmitting.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Submit Request", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
