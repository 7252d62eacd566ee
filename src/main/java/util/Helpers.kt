/*
 * Small shared helpers: an immutable one-element list, and logging with a format string.
 */
package util

import android.util.Log

object Helpers {
    @JvmStatic
    fun <T> singletonList(element: T): List<T> = java.util.Collections.singletonList(element)

    @JvmStatic
    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        val message = String.format(format, *args)
        // Level 1 logs at debug; every other level logs as a warning.
        if (level == 1) Log.d(tag, message) else Log.w(tag, message)
    }
}
