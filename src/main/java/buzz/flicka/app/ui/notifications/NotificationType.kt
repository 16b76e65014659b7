package buzz.flicka.app.ui.notifications

enum class NotificationType { PURCHASE, SUBSCRIPTION, SYSTEM, PROMO, TRIAL, REQUEST_UPDATE }
