/*
 * Function applied to a Transaction that returns a Play services Task for the outcome.
 */
package functions

import com.google.android.gms.tasks.Task

fun interface UpdateFunction {
    fun apply(transaction: transaction.Transaction): Task<*>
}
