/*
 * Immutable record of one purchase-history entry; poster path and timestamp are optional and
 * default to null and zero.
 */
package buzz.flicka.app.ui.history

data class TransactionItem(
    val id: String,
    val title: String,
    val type: TransactionType,
    val amountKes: Int,
    val date: String,
    val status: TransactionStatus,
    val posterPath: String? = null,
    val timestampMs: Long = 0L,
)
