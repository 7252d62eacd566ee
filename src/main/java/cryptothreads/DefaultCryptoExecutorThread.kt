/*
 * Wraps one Runnable so it can wait in an ExecutorQueue.
 */
package cryptothreads

class DefaultCryptoExecutorThread(@JvmField val action: Runnable)
