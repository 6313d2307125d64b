package com.dranotia.android.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import com.dranotia.android.domain.model.websocket.ProxyInfo
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.utils.constant.Environment
import com.dranotia.android.utils.constant.initialChar
import java.net.InetSocketAddress
import java.net.Proxy
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.round

object Utility {

    private val hexArray = "0123456789ABCDEF".toCharArray()
    private val hexArrayLowerCase = "0123456789abcdef".toCharArray()

    fun getEnvironment(token: String): Environment? {
        // Only the first character of token is compared, and an empty token throws. The first
        // entry whose initial character matches wins, and null means none matched.
        return Environment.entries.find { it.initialChar() == token[0] }
    }

    /**
     * Takes an org id string and parses it to make an org namespace.
     * If the org id has at least 23 chars, the dashes are removed and the first 20 chars are used.<br>
     * This returns an empty string if the orgid was bad and too short.
     *
     * @receiver String of the orgid
     * @return String the org namespace generated from the given orgid or an empty string if the orgid is too short.
     */
    fun String.getOrgNamespace(): String {
        // The length is checked before the dashes are removed. A 36-character UUID becomes 32 hex
        // characters, and the first 20 are kept. If fewer than 20 non-dash characters remain,
        // substring throws.
        return if (length >= 23) {
            replace("-", "").substring(0, 20)
        } else {
            MistLogger.error("Invalid Org Id")
            return ""
        }
    }

    fun ByteArray.bytesToHex(): String {
        val hexChars = CharArray(size * 2)
        for (j in indices) {
            // Byte is signed, so masking maps -1 to 255 rather than a negative index. For example,
            // byte -1 becomes "FF".
            val v = this[j].toInt() and 0xFF
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }

    fun ByteArray.bytesToHexLC(): String {
        val hexChars = CharArray(size * 2)
        for (j in indices) {
            val v = this[j].toInt() and 0xFF
            hexChars[j * 2] = hexArrayLowerCase[v ushr 4]
            hexChars[j * 2 + 1] = hexArrayLowerCase[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     *  Converts this string to an array of bytes. Each pair of characters in the string are converted to a single byte.
     *  If the string has an odd number of characters, an [IllegalStateException] is thrown.
     */
    fun String.hexToBytes(): ByteArray {
        // "0aff" gives [10, -1], because 255.toByte() wraps. Any pair that is not hex throws
        // NumberFormatException.
        return if (this.length % 2 != 0) throw IllegalStateException("Must have an even length")
        else chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * Tests the given String to determine whether it is alphanumeric.
     *
     * @return true if the string is composed of letters and digits only, or false if otherwise.
     */
    fun isAlphaNumeric(chars: String): Boolean {
        // An empty string returns true. isLetterOrDigit accepts any Unicode letter or digit, not
        // only ASCII.
        return chars.all { it.isLetterOrDigit() }
    }

    /**
     * Tests the given String to determine whether it is hex.
     *
     * @return true if the string is a valid hex string (a-f, A-F and 0-9) only, or false if otherwise.
     */
    fun isHexString(chars: String): Boolean {
        // The + needs at least one character, so an empty string returns false.
        val hexPattern = Regex("[0-9a-fA-F]+")
        return chars.matches(hexPattern)
    }

    /**
     * To get a charset for utf 8
     */
    fun utf8Charset(): Charset = Charset.forName("UTF8")

    val dateString: String
        /**
         * To get the current date string
         */
        get() {
            // SSSS pads milliseconds to four digits, so 123 ms prints as "0123". The literal 'Z'
            // is only accurate because the zone is set to UTC below. A new formatter on each call
            // means no SimpleDateFormat is shared between threads.
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US)
            df.timeZone = TimeZone.getTimeZone("UTC")
            return df.format(Date())
        }

    fun isValidForProxy(host: String, proxyInfo: ProxyInfo): Boolean {
        if (proxyInfo.proxyHost.isNullOrEmpty()) return false
        if (proxyInfo.proxyPort.isNullOrEmpty() || proxyInfo.proxyPort.toInt() < 0) return false
        // With no exclusion list, every host goes through the proxy.
        if (proxyInfo.nonProxyHosts.isNullOrEmpty()) return true
        val ignoreHostForProxy: List<String> =
            proxyInfo.nonProxyHosts.split(Regex("\\|")).dropLastWhile { it.isEmpty() }
        for (ignoreHost in ignoreHostForProxy) {
            try {
                // Entries use the usual wildcards, as in "*.example.com": '*' is any text, '.' a dot.
                val regex = Regex(ignoreHost.replace(".", "\\.").replace("*", ".*"))
                if (regex.matches(host)) {
                    return false
                }
            } catch (e: Exception) {
                Log.d("ProxyUtil", " error while matching non proxy host list" + e.message)
            }
        }
        return true
    }

    val proxyInfo: ProxyInfo
        get() {
            val proxyHost = System.getProperty("https.proxyHost")
            val proxyPort = System.getProperty("https.proxyPort")
            // The JVM defines no https.nonProxyHosts. http.nonProxyHosts covers HTTPS too.
            val noProxyHost = System.getProperty("http.nonProxyHosts")
            return ProxyInfo(proxyHost, proxyPort, noProxyHost)
        }

    fun getProxy(proxyInfo: ProxyInfo): Proxy {
        val proxyHost = proxyInfo.proxyHost
        val proxyPortValue = proxyInfo.proxyPort
        var proxyPort = -1
        if (proxyPortValue != null) {
            proxyPort = proxyPortValue.toInt()
        }
        return Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyHost, proxyPort))
    }

    fun isNetworkAvailable(context: Context?): Boolean {

        // Get Connectivity Manager
        val connectivityManager: ConnectivityManager? = context?.let {
            it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        } ?: run {
            MistLogger.info("network reachable = notConnected")
            return false
        }

        // Android Q forward, use the networkCapabilities based check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
            // Only cellular, Wi-Fi and Ethernet count. Any other transport falls through to false.
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    MistLogger.info("network reachable = connectedViaCellular")
                    return true
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    MistLogger.info("network reachable = connectedViaWiFi")
                    return true
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    MistLogger.info("network reachable = connectedViaEthernet")
                    return true
                }
            }
        } else {
            val activeNetwork = connectivityManager?.activeNetworkInfo
            if (activeNetwork != null &&
                activeNetwork.isConnected
            ) {
                MistLogger.info("network reachable = Connected")
                return true
            }
        }

        MistLogger.info("network reachable = notConnected")
        return false
    }

    fun Double.round(decimals: Int): Double {
        var multiplier = 1.0
        repeat(decimals) { multiplier *= 10 }
        // kotlin.math.round rounds halves to even, so 0.125.round(2) gives 12.5 → 12.0 → 0.12.
        // Zero or negative decimals leave the multiplier at 1, so the value rounds to a whole
        // number.
        return round(this * multiplier) / multiplier
    }

}
