// Stand-in for Paystack's side of the web checkout (a billing service: not rebuilt here): the
// inline script (PaystackPop) that PaystackWebCheckoutDialog's page loads, and the page's origin.
// FlickaBackendServer serves it under paystack/, where flicka.backend.url points the dialog. The
// checkout it opens says that no payment can be taken and only ever closes: it never reports a
// payment.
package buzz.flicka.stubs.paystack

import com.sun.net.httpserver.HttpExchange

object PaystackStandIn {

    private const val INLINE_JS = """
var PaystackPop = { setup: function (options) { return { openIframe: function () {
  document.body.innerHTML = '<p>Paystack is not available here: no payment can be taken.</p><button id="close">Close</button>';
  document.getElementById('close').onclick = function () { options.onClose(); };
} }; } };
"""

    fun serve(exchange: HttpExchange) {
        val found = exchange.requestURI.path.endsWith("/inline.js")
        val bytes = (if (found) INLINE_JS else "").toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/javascript; charset=utf-8")
        exchange.sendResponseHeaders(if (found) 200 else 404, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }
}
