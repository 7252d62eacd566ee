/*
 * StreamWatcher holds a nullable StreamCall and a pending slot; ChannelCloser closes its channel;
 * PendingAction holds a SerialExecutor.
 */
package transport

import java.io.Closeable

class StreamWatcher(@JvmField val holder: remote.StreamCall?) {
    @JvmField var pending: Any? = null
}

class ChannelCloser(@JvmField val channel: Closeable) {
    fun close() = channel.close()
}

class PendingAction(@JvmField val runner: serial.SerialExecutor)
