/*
 * Writes per-session files under dir: the user id as plain text and the custom keys as a
 * Properties file.
 */
package storage

import java.io.File
import java.util.Properties

class MetadataStore(@JvmField val dir: File) {
    /**
     * A null user id writes an empty file, so the file can exist without an id.
     */
    fun writeUserData(sessionId: String, userId: String?) = File(dir, "$sessionId.user").writeText(userId ?: "")

    fun writeKeyData(sessionId: String, keys: Map<String, String>, isInternal: Boolean) {
        // Example: session s writes s.keys, or s.internal-keys when isInternal is true. An
        // existing file is overwritten.
        val file = File(dir, sessionId + if (isInternal) ".internal-keys" else ".keys")
        file.outputStream().use { Properties().apply { putAll(keys) }.store(it, null) }
    }
}
