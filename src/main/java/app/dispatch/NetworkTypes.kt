/*
 * Turns a NetworkCapabilities into the names of the transports it has, checking the five
 * transports in the table and falling back to a single "none".
 */
package app.dispatch

import android.net.NetworkCapabilities

object NetworkTypes {
    private val transports = mapOf(
        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
        NetworkCapabilities.TRANSPORT_VPN to "vpn",
        NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
        NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth",
    )

    @JvmStatic
    fun fromCapabilities(capabilities: NetworkCapabilities?): List<String> {
        // A null capabilities makes every check false and yields "none". filterKeys keeps the
        // table's order, so a network with Wi-Fi and VPN gives [wifi, vpn].
        val types = transports.filterKeys { capabilities?.hasTransport(it) == true }.values.toList()
        return types.ifEmpty { listOf("none") }
    }
}
