/*
 * One batch of path-to-value writes, where a null value is allowed; keys lists the written paths.
 */
package mutation

class MutationBatch(@JvmField val writes: Map<String, String?>) {
    fun keys() = writes.keys
}
