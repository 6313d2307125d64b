/*
 * Holds proxy host, port and excluded-host settings, all as nullable strings.
 */
package com.dranotia.android.domain.model.websocket

data class ProxyInfo(
    val proxyHost: String?,
    val proxyPort: String?,
    val nonProxyHosts: String?
)
