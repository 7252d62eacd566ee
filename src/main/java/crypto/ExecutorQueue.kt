/*
 * Executor threads pending in list order, plus a blocker slot that stops draining once it is set.
 */
package crypto

import cryptothreads.DefaultCryptoExecutorThread

class ExecutorQueue {
    @JvmField val pending = ArrayList<DefaultCryptoExecutorThread>()
    @JvmField var blocker: Any? = null
}
