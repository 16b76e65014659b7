/*
 * Loads everything the account screen shows for one user and writes it into Compose state holders.
 * The steps run in order: profile, referral code, referral points and movie credits, editable
 * profile fields from the user document, then connected TVs. Each step after the profile has its
 * own try block, so a failure leaves that step's state unchanged while the later steps still run.
 * The watchlist is loaded last, even when the uid is blank.
 */
package buzz.flicka.app.ui.account

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import buzz.flicka.app.core.auth.AuthRepository
import buzz.flicka.app.core.network.ConnectedTV
import buzz.flicka.app.core.network.NetworkClient
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.data.model.UserProfile
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

suspend fun loadAccountData(
    currentUid: String,
    authRepo: AuthRepository,
    catalogueRepo: CatalogueRepository,
    profileState: MutableState<UserProfile?>,
    referralCodeState: MutableState<String>,
    referralCodeIsCustomState: MutableState<Boolean>,
    referralPointsState: MutableIntState,
    availableMovieCreditsState: MutableState<Int>,
    customDisplayNameState: MutableState<String>,
    editDisplayNameState: MutableState<String>,
    editPhoneNumberState: MutableState<String>,
    editFavoriteDjState: MutableState<String>,
    selectedAvatarColorState: MutableState<Color>,
    isLoadingTVsState: MutableState<Boolean>,
    connectedTVsState: MutableState<List<ConnectedTV>>,
    savedListState: MutableState<List<MovieItem>>
) {
    if (currentUid.isNotBlank()) {
        // This call is outside any try block, so if it throws, every later step is skipped,
        // including the watchlist.
        profileState.value = authRepo.getUserProfile(currentUid)

        // Referral
        try {
            // A missing signed-in user gives a null token, which skips the request without using
            // the Firestore fallback.
            val referralIdToken = FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
            if (!referralIdToken.isNullOrBlank()) {
                val res = NetworkClient.apiService.getMyReferralCode("Bearer $referralIdToken")
                if (res.isSuccessful) {
                    val data = res.body()
                    // A body that is not ok, or an unsuccessful response, keeps the previous code;
                    // only an exception reaches the fallback below.
                    if (data?.ok == true) {
                        referralCodeState.value = data.code ?: ""
                        referralCodeIsCustomState.value = data.isCustom
                    }
                }
            }
        } catch (e: Exception) {
            // Fall back to the code stored on the user document
            try {
                val refSnap = FirebaseFirestore.getInstance().collection("users").document(currentUid).get().await()
                referralCodeState.value = refSnap.getString("referralCode") ?: ""
            } catch (e: Exception) {}
        }

        try {
            val firestore = FirebaseFirestore.getInstance()
            
            val referrals = firestore.collection("referrals")
                .whereEqualTo("referrerUid", currentUid)
                .get()
                .await()
            // Each referral with status qualified or rewarded is worth 50 points, so three
            // qualified and one pending gives 150.
            val qualifiedCount = referrals.documents.count { it.getString("status") in listOf("qualified", "rewarded") }
            referralPointsState.intValue = qualifiedCount * 50

            // If this query fails, the points above are already updated while the credits keep
            // their old value.
            val credits = firestore.collection("credits")
                .whereEqualTo("userId", currentUid)
                .whereEqualTo("status", "available")
                .get()
                .await()
            val movieCredits = credits.documents.count { it.getString("kind") == "movie" }
            availableMovieCreditsState.value = movieCredits
        } catch (e: Exception) {}

        // Profile
        try {
            val userSnap = FirebaseFirestore.getInstance().collection("users").document(currentUid).get().await()
            // A blank name, or one equal to the uid, is treated as no custom name, so both name
            // states keep their current values.
            userSnap.getString("displayName")?.takeIf { it.isNotBlank() && it != currentUid }?.let { 
                customDisplayNameState.value = it
                editDisplayNameState.value = it
            }
            userSnap.getString("phoneNumber")?.let { editPhoneNumberState.value = it }
            userSnap.getString("favoriteDj")?.let { editFavoriteDjState.value = it }
            // parseColor throws on a malformed hex string; the catch below absorbs it after the
            // earlier fields are already set.
            userSnap.getString("avatarColorHex")?.let { hex ->
                selectedAvatarColorState.value = Color(android.graphics.Color.parseColor(hex))
            }
        } catch (e: Exception) {}

        // TVs
        try {
            isLoadingTVsState.value = true
            val tvIdToken = FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
            if (!tvIdToken.isNullOrBlank()) {
                val response = NetworkClient.apiService.getConnectedTVs("Bearer $tvIdToken")
                if (response.isSuccessful) {
                    val data = response.body()
                    if (data?.ok == true) {
                        connectedTVsState.value = data.devices ?: emptyList()
                    }
                }
            }
        } catch (e: Exception) {}
        finally {
            // The flag is reset on success, on failure and when no token was available.
            isLoadingTVsState.value = false
        }
    }
    // This runs outside the uid check, so it also runs for a blank uid.
    savedListState.value = catalogueRepo.getWatchlistMovies()
}
