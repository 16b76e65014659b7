/*
 * Holds a video track's label and height with its group and track indices.
 */
package buzz.flicka.app.ui.player

data class VideoTrackInfo(
    val label: String,
    val height: Int,
    val groupIndex: Int,
    val trackIndex: Int
)
