/*
 * Builds the OkHttp client and request for the environment's websocket. The client is made once,
 * on first use, with an SSL context whose only trust manager holds the environment's bundled
 * certificates, plus a proxy when Utility allows one for the websocket host.
 */
package com.dranotia.android.data.source.remote.websocket.external

import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.Utility
import com.dranotia.android.utils.constant.Environment
import com.dranotia.android.utils.constant.certificates
import com.dranotia.android.utils.constant.websocketHost
import com.dranotia.android.utils.constant.websocketURL
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The OkHttp client for the environment's websocket. TLS trusts only the environment's
 * certificates (the R.raw files of Environment.certificates()); the proxy is the one Utility
 * allows for the websocket host.
 */
class OkhttpWebsocketClient(
    private val config: MistConfiguration,
    private val environment: Environment
) {
    /**
     * Lazy, so resources and proxy settings are read only when a connection is first made; later
     * changes to proxyInfo do not reach the client once it is built.
     */
    val okHttpClient: OkHttpClient by lazy {
        val trustManager = trustManager()
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
        val builder = OkHttpClient.Builder().sslSocketFactory(tls.socketFactory, trustManager)
        val proxyInfo = Utility.proxyInfo
        if (Utility.isValidForProxy(environment.websocketHost(), proxyInfo)) {
            builder.proxy(Utility.getProxy(proxyInfo))
        }
        builder.build()
    }

    fun createRequest(): Request = Request.Builder().url(environment.websocketURL()).build()

    private fun trustManager(): X509TrustManager {
        // Throws if the context held by the configuration has already been cleared.
        val resources = config.context.get()!!.resources
        val certificateFactory = CertificateFactory.getInstance("X.509")
        // An empty in-memory store; load(null, null) is required before any entry can be set.
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        environment.certificates().forEachIndexed { index, id ->
            resources.openRawResource(id).use {
                // Each certificate gets its own alias, ca0, ca1 and so on, so none overwrites
                // another.
                keyStore.setCertificateEntry("ca$index", certificateFactory.generateCertificate(it))
            }
        }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(keyStore)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
