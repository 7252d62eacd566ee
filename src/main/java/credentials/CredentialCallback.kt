/*
 * Callback that receives either a result, which may be null, or an exception.
 */
package credentials

interface CredentialCallback {
    fun onResult(result: Any?)

    fun onError(error: Exception)
}
