/*
 * Turns raw poster paths of varied shapes into absolute https URLs, sending each to either the CDN
 * base or the TMDB w500 image endpoint, and draws a white smiley face on a Compose canvas. The
 * extension form calls the top-level function, so both follow the same rules. Rules are checked in
 * a fixed order, and the first match wins.
 */
package buzz.flicka.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke

fun formatPosterUrl(path: String?): String {
    // Null, empty or whitespace-only input gives an empty string instead of a URL.
    if (path.isNullOrBlank()) return ""
    var url = path.trim()
    
    // 1. Rewrite known media hosts onto the CDN
    if (url.contains("legacy-movies.example")) {
        return "${FLICKA_CDN_BASE}${url.substringAfter("legacy-movies.example/").removePrefix("/")}"
    }
    if (url.contains("media-site.example/media/")) {
        return "${FLICKA_CDN_BASE}${url.substringAfter("media-site.example/").removePrefix("/")}"
    }

    // 2. Normalize Protocol and Domain rules
    if (url.startsWith("http://")) {
        url = "https://${url.removePrefix("http://")}"
    } else if (url.startsWith("//")) {
        url = "https:$url"
    } else if (!url.startsWith("https://")) {
        // Media paths, poster/video image paths and flk_ ids -> CDN
        if (url.startsWith("/media/") || url.startsWith("media/") || 
            url.contains("videoImage") || url.contains("posters") || url.startsWith("flk_")) {
            // This check runs before the extension checks, so "posters/a.jpg" goes to the CDN
            // rather than to TMDB.
            url = "${FLICKA_CDN_BASE}${url.removePrefix("/")}"
        } else if (url.endsWith(".webp")) {
            // WebP files -> CDN
            url = "${FLICKA_CDN_BASE}${url.removePrefix("/")}"
        } else if (url.startsWith("/") && (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png"))) {
            // Standard TMDB format: /hash-path.jpg (starts with /, ends with jpg/png)
            url = "https://image.tmdb.org/t/p/w500$url"
        } else if (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png")) {
            // Other potential TMDB assets without leading slash
            url = "https://image.tmdb.org/t/p/w500/$url"
        } else {
            // Fallback for everything else -> CDN
            url = "${FLICKA_CDN_BASE}${url.removePrefix("/")}"
        }
    }
    
    return url
}

const val FLICKA_CDN_BASE = "https://cdn.example/"

@Composable
fun SmileFace(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Eye radius and mouth stroke scale with width only, while vertical positions follow
        // height, so a non-square canvas stretches the layout but not the stroke sizes.
        val eyeSize = w * 0.055f
        drawCircle(Color.White, radius = eyeSize, center = Offset(w * 0.32f, h * 0.40f))
        drawCircle(Color.White, radius = eyeSize, center = Offset(w * 0.68f, h * 0.40f))
        val mouthStroke = w * 0.065f
        val path = Path().apply {
            moveTo(w * 0.30f, h * 0.60f)
            quadraticTo(w * 0.50f, h * 0.80f, w * 0.70f, h * 0.60f)
        }
        drawPath(path, Color.White, style = Stroke(width = mouthStroke))
    }
}

/** formatPosterUrl in the extension form some callers use. */
@JvmName("formatPosterUrlOf")
fun String?.formatPosterUrl(): String = formatPosterUrl(this)
