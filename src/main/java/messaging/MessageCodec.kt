/*
 * Converts messages to and from ByteBuffers with Java object serialization. BinaryMessenger sends
 * an encoded buffer on a named channel and hands the raw reply buffer to a callback.
 */
package messaging

import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer

class MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer? {
        val out = ByteArrayOutputStream()
        // The object stream is closed before toByteArray so that its buffered bytes reach out; a
        // null message encodes as a serialized null.
        ObjectOutputStream(out).use { it.writeObject(message) }
        return ByteBuffer.wrap(out.toByteArray())
    }

    fun decodeMessage(message: ByteBuffer?): Any? {
        // A null buffer decodes to null without reading anything.
        if (message == null) return null
        // Copies the bytes from position to limit, which moves the buffer's position to its limit,
        // so decoding the same buffer again sees no bytes.
        val bytes = ByteArray(message.remaining()).also { message.get(it) }
        return ObjectInputStream(bytes.inputStream()).use { it.readObject() }
    }
}

fun interface BinaryMessenger {
    fun send(channel: String, message: ByteBuffer?, reply: (ByteBuffer?) -> Unit)
}
