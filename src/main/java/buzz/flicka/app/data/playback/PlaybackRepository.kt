/*
 * Requests playback authorization for one content item and turns the outcome into a
 * PlaybackSession instead of letting an Exception escape. An ID token from the auth repository is
 * needed first; without one, no network call is made. HTTP failures, empty bodies and exceptions
 * all become unauthorized sessions with a readable reason.
 */
package buzz.flicka.app.data.playback

import buzz.flicka.app.core.auth.AuthRepository
import buzz.flicka.app.core.network.FlickaApiService
import buzz.flicka.app.core.network.NetworkClient
import buzz.flicka.app.core.network.PlaybackAuthRequest
import buzz.flicka.app.data.model.PlaybackSession

class PlaybackRepository(
    private val api: FlickaApiService = NetworkClient.apiService,
    private val authRepo: AuthRepository = AuthRepository()
) {

    suspend fun requestPlaybackAuthorization(contentId: String?, contentType: String?, episodeId: String? = null): PlaybackSession {
        // A missing token returns remainingMinutes 0, while the other failure paths leave it null.
        val idToken = authRepo.getIdToken() ?: return PlaybackSession(
            authorized = false,
            streamUrl = null,
            maxQuality = null,
            remainingMinutes = 0,
            reason = "Authentication required. Please sign in to watch."
        )

        return try {
            // Null contentId or contentType are sent as empty strings, so the server decides
            // whether they are valid.
            val response = api.authorizePlayback(
                token = "Bearer $idToken",
                request = PlaybackAuthRequest(
                    contentId = contentId ?: "",
                    contentType = contentType ?: "",
                    episodeId = episodeId
                )
            )

            // A 2xx response with a body is copied field by field, so authorized follows body.ok
            // and may still be false, with body.error as reason.
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                PlaybackSession(
                    authorized = body.ok,
                    streamUrl = body.streamUrl,
                    maxQuality = body.maxQuality,
                    remainingMinutes = body.remainingMinutes,
                    reason = body.error
                )
            } else {
                // Any other status gets this fixed message; the error body is not read.
                PlaybackSession(
                    authorized = false,
                    streamUrl = null,
                    maxQuality = null,
                    remainingMinutes = null,
                    reason = "Access denied: Purchase required or daily quota exceeded."
                )
            }
        } catch (e: Exception) {
            // The exception's own message is preferred when it has one.
            PlaybackSession(
                authorized = false,
                streamUrl = null,
                maxQuality = null,
                remainingMinutes = null,
                reason = e.localizedMessage ?: "Failed to connect to streaming servers."
            )
        }
    }
}
