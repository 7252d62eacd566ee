/*
 * Holds a CredentialCallback and returns it from callback().
 */
package retrieval

import credentials.CredentialCallback

class GetCredentialController(private val callback: CredentialCallback) {
    fun callback() = callback
}
