package buzz.flicka.app.ui.purchase

/* ────────────────────────────────────────────────────────────────────────── 
 *  ÉTATS UI
 * ────────────────────────────────────────────────────────────────────────── */
private enum class PurchaseState { IDLE, ERROR }
