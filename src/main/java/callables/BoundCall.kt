/*
 * Supplier that runs GarbageCollector.collect, with second as the collector and first as the
 * LocalStore.
 */
package callables

import java.util.function.Supplier

class BoundCall(@JvmField val taskId: Int, @JvmField val first: Any, @JvmField val second: Any) : Supplier<Any?> {
    override fun get(): Any? = (second as local.GarbageCollector).collect(first as local.LocalStore)
}
