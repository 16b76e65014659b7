package buzz.flicka.app.ui.purchase

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

// Paystack's hosts. flicka.backend.url points them at the local stand-in, which never reports a
// payment.
private val PAYSTACK_STAND_IN = System.getProperty("flicka.backend.url")?.trimEnd('/')?.plus("/paystack")
private val PAYSTACK_SCRIPT = PAYSTACK_STAND_IN?.plus("/inline.js") ?: "https://js.paystack.co/v1/inline.js"
private val PAYSTACK_PAGE_BASE = PAYSTACK_STAND_IN ?: "https://checkout.paystack.com"

/**
 * The web checkout behind "Pay with Mobile Money / Card": Paystack's inline checkout in a WebView,
 * charging amountKes in KES under the given reference. The page reports back through a JavaScript
 * bridge: onSuccess with Paystack's reference once paid, onDismiss when the checkout is closed.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PaystackWebCheckoutDialog(
    amountKes: Int,
    paystackKey: String,
    email: String,
    reference: String,
    onDismiss: () -> Unit,
    onSuccess: (String) -> Unit
) {
    val setup = JSONObject()
        .put("key", paystackKey)
        .put("email", email)
        .put("amount", amountKes * 100)
        .put("currency", "KES")
        .put("ref", reference)
    val page = """
        <html><body><script src="$PAYSTACK_SCRIPT"></script><script>
        var options = $setup;
        options.callback = function(r) { FlickaCheckout.success(r.reference); };
        options.onClose = function() { FlickaCheckout.close(); };
        PaystackPop.setup(options).openIframe();
        </script></body></html>
    """.trimIndent()
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    val main = Handler(Looper.getMainLooper())
                    addJavascriptInterface(object {
                        @JavascriptInterface
                        fun success(ref: String) { main.post { onSuccess(ref) } }

                        @JavascriptInterface
                        fun close() { main.post { onDismiss() } }
                    }, "FlickaCheckout")
                    loadDataWithBaseURL(PAYSTACK_PAGE_BASE, page, "text/html", "utf-8", null)
                }
            }
        )
    }
}
