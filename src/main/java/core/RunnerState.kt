/*
 * Bundles a remote store, an update function and an async queue with mutation batches; allBatches
 * returns a fresh copy.
 */
package core

import mutation.MutationBatch

class RunnerState(
    @JvmField val remoteStore: Any?,
    @JvmField val updateFunction: Any?,
    @JvmField val asyncQueue: Any?,
    @JvmField val batches: List<MutationBatch> = emptyList(),
) {
    fun allBatches() = ArrayList(batches)
}
