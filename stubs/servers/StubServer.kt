// Stand-in for the servers the app reaches by name (api.github.com, updates.example): one
// HTTPS server on 127.0.0.1:443 that hands each request to the stand-in registered for its Host
// name. The JVM's hosts file and trust store (see pom.xml) point those names at it, so the app's
// own HTTPS code runs unchanged.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    private var server: HttpsServer? = null

    /** Serves [hosts] (Host name to its stand-in) until [stop]; the key store is the one the build generated. */
    @Synchronized
    fun start(hosts: Map<String, HttpHandler>) {
        stop()
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("stubs.keyStore")).inputStream().use { load(it, password) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> dispatch(hosts, exchange) }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun dispatch(hosts: Map<String, HttpHandler>, exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val handler = hosts[host]
        if (handler != null) {
            handler.handle(exchange)
        } else {
            exchange.sendResponseHeaders(421, -1)
            exchange.close()
        }
    }
}
