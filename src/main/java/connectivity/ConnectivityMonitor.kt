/*
 * Pairs a Connectivity wrapper around ConnectivityManager with an EventSink that receives reported
 * events.
 */
package connectivity

import android.net.ConnectivityManager

class ConnectivityMonitor(@JvmField val source: Connectivity, @JvmField val sink: EventSink)

class Connectivity(@JvmField val manager: ConnectivityManager)

fun interface EventSink {
    fun success(event: Any?)
}
