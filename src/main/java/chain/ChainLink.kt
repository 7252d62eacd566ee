/*
 * Link holding an action and an optional next link; trigger runs its own action only.
 */
package chain

class ChainLink(@JvmField val next: ChainLink?, @JvmField val action: Runnable) {
    fun trigger() = action.run()
}
