// Stand-in for the three Taichung sports centres' sites (outside servers that can't be reached
// here). On 127.0.0.1:80 and :443 (stubs/hosts points the sites' host names there, and
// target/sites.jks holds the certificate) it answers each host in the form that the app reads,
// from the counts file named by -Dsites.counts (default stubs/counts.properties), read on every
// request: gym=current,max and swim=current,max. What the file leaves out, the answer leaves out.
package sites

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Properties
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object CentreSites {

    /** Starts the server once per JVM; a system property is what every Robolectric sandbox shares. */
    fun start() {
        if (System.getProperty("sites.started") != null) return
        System.setProperty("sites.started", "true")
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("JKS")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keyManagers.keyManagers, null, null)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        for (server in listOf(HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0), https)) {
            server.createContext("/", ::answer)
            server.start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val counts = Properties()
        File(System.getProperty("sites.counts", "stubs/counts.properties")).reader().use { counts.load(it) }
        val gym = counts.getProperty("gym")?.split(",")
        val swim = counts.getProperty("swim")?.split(",")
        val body = when (exchange.requestHeaders.getFirst("Host")?.substringBefore(':')) {
            "cmcsc.cyc.org.tw" -> Gson().toJson(mapOf("gym" to gym, "swim" to swim))
            "tndcsc.com.tw" -> listOfNotNull(swim, gym).joinToString("", "<div class=\"w3_agile_logo\">", "</div>") {
                "<p><font>${it[0]}</font></p>"
            }
            else -> if (gym != null && swim != null) "${swim[0]},${gym[0]}" else ""
        }.toByteArray()
        exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
