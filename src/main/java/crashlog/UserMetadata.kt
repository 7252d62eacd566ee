/*
 * Holds a session id, a MetadataStore and the user id, whose mark flags an id waiting to be
 * written.
 */
package crashlog

import java.util.concurrent.atomic.AtomicMarkableReference

class UserMetadata(@JvmField val sessionId: String, @JvmField val store: storage.MetadataStore) {
    @JvmField val userId = AtomicMarkableReference<String?>(null, false)
}
