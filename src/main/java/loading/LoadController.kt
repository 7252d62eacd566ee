/*
 * Runs its load action when start is called.
 */
package loading

class LoadController(@JvmField val load: Runnable) {
    fun start() = load.run()
}
