/*
 * Four outcomes of an access check: allowed, or which requirement blocks access.
 */
package buzz.flicka.app.data.model

enum class AccessResult {
    ALLOWED,
    LOGIN_REQUIRED,
    PURCHASE_REQUIRED,
    SUBSCRIPTION_REQUIRED
}
