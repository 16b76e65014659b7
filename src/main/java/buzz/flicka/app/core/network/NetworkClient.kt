package buzz.flicka.app.core.network

import buzz.flicka.app.FlickaApplication
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Singleton Retrofit and OkHttpClient network client configuration
 * for the backend API.
 */
object NetworkClient {
    /**
     * Retrofit requires the trailing slash. Endpoint paths have no leading slash, so they append
     * after it.
     */
    private val BASE_URL = System.getProperty("flicka.backend.url")?.trimEnd('/')?.plus("/") ?: "https://backend-api.example/"
    private const val MAX_RETRIES = 3
    private const val INITIAL_BACKOFF_MS = 500L

    /**
     * Lazy, so the client and the application instance are first touched on the first API call.
     */
    val apiService: FlickaApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FlickaApiService::class.java)
    }

    /**
     * Returns the same instance as apiService.
     */
    val flickaApi: FlickaApiService
        get() = apiService

    /**
     * Resilient Interceptor with Exponential Backoff Retry logic.
     * Automatically handles transient I/O failures, rate limiting (429)
     * and unsuccessful responses outside the 4xx range or with 408.
     */
    private val resilientInterceptor = Interceptor { chain ->
        val request = chain.request().newBuilder()
            .header("User-Agent", "Flicka-Android/1.0.0 (Linux; Android)")
            .header("X-App-Platform", "android")
            .header("Accept", "application/json")
            .build()

        var attempt = 0
        var lastException: IOException? = null
        var response: Response? = null

        // Counts total attempts, so proceed runs at most three times.
        while (attempt < MAX_RETRIES) {
            try {
                // Closes the previous attempt's response so its connection is released before
                // proceeding again.
                response?.close()
                // Cleared first, so an attempt that throws leaves no closed response to return.
                response = null
                response = chain.proceed(request)

                // Retry on rate limiting, request timeouts and unsuccessful non-4xx responses
                if (response.code == 429) {
                    // Retry-After is read as whole seconds. A missing or non-numeric value falls
                    // back to 2 s and is capped at 10 s, so 30 becomes 10000 ms.
                    val retryAfterSecs = response.header("Retry-After")?.toLongOrNull() ?: 2L
                    val backoffMs = minOf(retryAfterSecs * 1000L, 10000L)
                    // The last attempt's answer goes back open, so callers can read the 429.
                    if (attempt == MAX_RETRIES - 1) return@Interceptor response
                    response.close()
                    Thread.sleep(backoffMs)
                } else if (!response.isSuccessful && (response.code !in 400..499 || response.code == 408)) {
                    // Waits 500, 1000, then 2000 ms for attempts 0 to 2. Other 4xx codes besides
                    // 408 return at once.
                    val backoffMs = INITIAL_BACKOFF_MS * Math.pow(2.0, attempt.toDouble()).toLong()
                    Thread.sleep(backoffMs)
                } else {
                    return@Interceptor response
                }
            } catch (e: IOException) {
                lastException = e
                val backoffMs = INITIAL_BACKOFF_MS * Math.pow(2.0, attempt.toDouble()).toLong()
                try {
                    Thread.sleep(backoffMs)
                } catch (ignored: InterruptedException) {}
            }
            attempt++
        }

        // This is null when the last attempt threw an IOException.
        if (response == null) {
            throw lastException ?: IOException("Network request failed after $MAX_RETRIES retries")
        }
        response
    }


    /**
     * Lazy, so the application instance is read on the first request rather than when the object
     * loads.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(resilientInterceptor)
        
        // If the cache cannot be set up, requests go out uncached.
        try {
            val cacheDir = File(FlickaApplication.getInstance().cacheDir, "http_cache")
            // 10 MiB is 10,485,760 bytes.
            val cache = Cache(cacheDir, 10L * 1024 * 1024)
            builder.cache(cache)
        } catch (e: Exception) {
            // Run without an HTTP cache if it cannot be created
        }
        
        builder.build()
    }
}
