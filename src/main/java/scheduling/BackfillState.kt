/*
 * BackfillState pairs a backfiller with a queue and its scheduled task; ProxyState wraps an engine
 * state.
 */
package scheduling

class BackfillState(@JvmField val backfiller: Any, @JvmField val queue: Any) {
    @JvmField var task: Any? = null
}

class ProxyState(@JvmField val engineState: Any)
