package buzz.flicka.app

import buzz.flicka.stubs.backend.FlickaBackendServer

/**
 * One backend stand-in for the tests of a run, its URL set in flicka.backend.url before the app
 * first reaches NetworkClient, which builds its Retrofit once. Touch [url] before the app's code.
 */
object LocalBackend {
    val server = FlickaBackendServer()
    val url: String by lazy { server.start().also { System.setProperty("flicka.backend.url", it) } }
}
