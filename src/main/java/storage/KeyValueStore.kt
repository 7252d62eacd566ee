/*
 * Holds a user's custom keys. The mark on keysRef flags keys that are not yet written,
 * pendingWrite holds an outstanding write, and isInternal chooses between the two key files.
 */
package storage

import crashlog.UserMetadata
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference

class KeyValueStore(@JvmField val userMetadata: UserMetadata, @JvmField val isInternal: Boolean) {
    @JvmField val keysRef = AtomicMarkableReference(KeysMap(), false)
    @JvmField val pendingWrite = AtomicReference<Any?>()
}

class KeysMap {
    @JvmField val keys = HashMap<String, String>()
}
