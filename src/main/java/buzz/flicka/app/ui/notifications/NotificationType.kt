package buzz.flicka.app.ui.notifications

/* ---------------------------------------------------------------------------------------------
 *  ENUM
 * ------------------------------------------------------------------------------------------- */
enum class NotificationType { PURCHASE, SUBSCRIPTION, SYSTEM, PROMO, TRIAL, REQUEST_UPDATE }
