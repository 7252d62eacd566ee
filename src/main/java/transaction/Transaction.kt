/*
 * A Transaction buffers writes and copies them into a Datastore on commit. TransactionCallback
 * commits only when its Task succeeded, and Operation runs an index backfill as a Supplier.
 */
package transaction

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.function.Supplier

class Transaction(@JvmField val datastore: remote.Datastore) {
    private val writes = HashMap<String, Any?>()

    fun set(path: String, value: Any?) {
        // A later set on the same path replaces the earlier value.
        writes[path] = value
    }

    /**
     * The buffer is not cleared, so a second commit writes the same values again.
     */
    fun commit() = datastore.documents.putAll(writes)
}

class TransactionCallback(@JvmField val taskId: Int, @JvmField val runner: Any, @JvmField val transaction: Transaction) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        // A failed or cancelled Task leaves the datastore unchanged.
        if (task.isSuccessful) transaction.commit()
    }
}

class Operation(@JvmField val target: Any, @JvmField val taskId: Int) : Supplier<Any?> {
    override fun get(): Any? = (target as local.IndexBackfiller).backfill()
}
