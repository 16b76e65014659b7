/*
 * Lists the four states a purchase-history transaction can be in.
 */
package buzz.flicka.app.ui.history

enum class TransactionStatus { COMPLETED, PENDING, FAILED, CANCELLED }
