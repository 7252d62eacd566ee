/*
 * Exception that carries only a message.
 */
package credentialerrors

class UnknownCredentialException(message: String) : Exception(message)
