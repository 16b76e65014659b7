/*
 * Distinguishes the two kinds of purchase a transaction item records.
 */
package buzz.flicka.app.ui.history

enum class TransactionType { DJ_MOVIE, SUBSCRIPTION }
