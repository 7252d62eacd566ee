/*
 * Bridge serves two uses, each set up by its own public constructor: sending codec-encoded
 * messages on a named channel, and saving document overlays built from a mutation queue. Each
 * constructor fills only the fields that its use reads and leaves the rest null. So send needs a
 * Bridge from the messaging constructor, and recalculate needs one from the overlay constructor.
 */
package bridge

import core.RunnerState
import local.IndexManager
import local.OverlayCache
import local.RemoteDocumentCache
import messaging.BinaryMessenger
import messaging.MessageCodec

class Bridge private constructor(
    private val messenger: BinaryMessenger?,
    private val name: String?,
    private val codec: MessageCodec?,
    private val mutationQueue: RunnerState?,
    private val overlayCache: OverlayCache?,
) {
    /**
     * Messaging constructor: keeps the messenger, the channel name and the codec.
     */
    constructor(messenger: BinaryMessenger, name: String, codec: MessageCodec, taskQueue: Any?) :
        this(messenger, name, codec, null, null)

    /**
     * Overlay constructor: keeps only mutationQueue and overlayCache, the two fields that
     * recalculate reads.
     */
    constructor(remoteDocuments: RemoteDocumentCache, mutationQueue: RunnerState, overlayCache: OverlayCache, indexManager: IndexManager) :
        this(null, null, null, mutationQueue, overlayCache)

    fun send(message: Any?, reply: Reply) {
        // The raw reply is decoded with the same codec before it reaches reply, so a null reply
        // buffer arrives as null.
        messenger!!.send(name!!, codec!!.encodeMessage(message)) { reply.reply(codec.decodeMessage(it)) }
    }

    // Saves, for each document, the value left once the queue's batches are applied in order.
    fun recalculate(documents: Map<String, String?>) {
        // Starting from a copy of documents keeps each path that no batch writes at its given
        // value.
        val overlays = HashMap(documents)
        // Later batches overwrite earlier ones, and writes to paths outside documents are dropped.
        // Example: documents {a=1}, batches [{a=x, c=z}, {a=y}] gives {a=y}.
        for (batch in mutationQueue!!.allBatches()) overlays.putAll(batch.writes.filterKeys { it in documents })
        overlayCache!!.saveOverlays(overlays)
    }

    fun interface Reply {
        fun reply(reply: Any?)
    }
}
