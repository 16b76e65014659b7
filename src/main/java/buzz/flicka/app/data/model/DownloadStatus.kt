/*
 * Five states a download can be in, from queued through to completed or failed.
 */
package buzz.flicka.app.data.model

enum class DownloadStatus { QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED }
