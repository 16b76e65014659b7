/*
 * Declares the Retrofit endpoints the app calls for TV pairing and device management, payment
 * verification, playback authorization, the public championship board and referrals. Every method
 * is a suspend function returning Response<T>, so HTTP error codes come back as values for the
 * caller to inspect rather than as thrown exceptions. Calls that need a login take the full
 * Authorization header value as a parameter, so callers supply any scheme prefix themselves. Paths
 * are relative and resolve against the client's base URL.
 */
package buzz.flicka.app.core.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Flicka Backend API Service
 *
 * Retrofit definitions for TV pairing, payments, playback,
 * championship and referral endpoints.
 */
interface FlickaApiService {

    /**
     * Takes no Authorization header, and code and pairingId are both sent as query parameters.
     */
    @GET("api/tv/pair/info")
    suspend fun getTVPairInfo(
        @Query("code") code: String,
        @Query("pairingId") pairingId: String
    ): Response<TVPairInfoResponse>

    /**
     * The body is sent as a flat JSON object of strings, and the reply is read as an untyped map.
     */
    @POST("api/tv/pair/link")
    suspend fun approveTVPairing(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>
    ): Response<Map<String, Any>>

    /**
     * Lists the devices linked to the account behind the token.
     */
    @GET("api/tv/user/devices")
    suspend fun getConnectedTVs(
        @Header("Authorization") token: String
    ): Response<ConnectedTVsResponse>

    /**
     * Uses the same untyped map body and reply as approveTVPairing.
     */
    @POST("api/tv/user/devices/disconnect")
    suspend fun disconnectTV(
        @Header("Authorization") token: String,
        @Body body: Map<String, String>
    ): Response<Map<String, Any>>

    /**
     * Sends the typed VerifyPaymentRequest as the JSON body.
     */
    @POST("api/payment/verify")
    suspend fun verifyPayment(
        @Header("Authorization") token: String,
        @Body request: VerifyPaymentRequest
    ): Response<VerifyPaymentResponse>

    @POST("api/playback/authorize")
    suspend fun authorizePlayback(
        @Header("Authorization") token: String,
        @Body request: PlaybackAuthRequest
    ): Response<PlaybackSessionResponse>

    /**
     * This is the only call here with neither a token nor any other argument.
     */
    @GET("api/championship/public")
    suspend fun getChampionshipLeaderboard(): Response<ChampionshipResponse>

    // ==========================================
    // REFERRAL SYSTEM ENDPOINTS
    // ==========================================

    /**
     * Get the user's referral status
     */
    @GET("v1/referrals/status")
    suspend fun getReferralStatus(
        @Header("Authorization") token: String
    ): Response<ReferralStatusResponse>

    /**
     * Get the user's referral code
     */
    @GET("v1/referrals/my-code")
    suspend fun getMyReferralCode(
        @Header("Authorization") token: String
    ): Response<MyReferralCodeResponse>

    /**
     * Validate a referral code before applying
     */
    @GET("v1/referrals/validate")
    suspend fun validateReferralCode(
        @Header("Authorization") token: String,
        @Query("code") code: String
    ): Response<ReferralValidateResponse>

    /**
     * Apply a referral code (user enters a friend's code)
     */
    @POST("v1/referrals/apply")
    suspend fun applyReferralCode(
        @Header("Authorization") token: String,
        @Body body: ReferralApplyRequest
    ): Response<ReferralApplyResponse>

    /**
     * Set a custom referral code for the user
     */
    @POST("v1/referrals/set-code")
    suspend fun setReferralCode(
        @Header("Authorization") token: String,
        @Body body: SetReferralCodeRequest
    ): Response<SetReferralCodeResponse>

    /**
     * Dismiss the referral popup
     */
    @POST("v1/referrals/dismiss")
    suspend fun dismissReferralPopup(
        @Header("Authorization") token: String,
        @Body body: ReferralDismissRequest
    ): Response<ReferralDismissResponse>
}
