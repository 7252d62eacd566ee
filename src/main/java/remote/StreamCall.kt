/*
 * StreamCall's shutdown marks its state closed and leaves cancelled untouched. RemoteStore wraps a
 * Datastore, whose documents map receives committed transaction writes.
 */
package remote

import holders.StreamStateHolder

class StreamCall {
    @JvmField val state = StreamStateHolder()

    fun shutdown() {
        state.closed = true
    }
}

class RemoteStore(@JvmField val datastore: Datastore)

class Datastore {
    @JvmField val documents = HashMap<String, Any?>()
}
