/*
 * Holds a CredentialCallback and hands it back from callback().
 */
package creation

import credentials.CredentialCallback

class CreateCredentialController(private val callback: CredentialCallback) {
    fun callback() = callback
}
