/*
 * Lists four access categories: free, DJ movie, DJ series and premium.
 */
package buzz.flicka.app.data.model

enum class AccessType {
    FREE,
    DJ_MOVIE,
    DJ_SERIES,
    PREMIUM
}
