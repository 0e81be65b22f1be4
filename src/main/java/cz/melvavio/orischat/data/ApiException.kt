package cz.melvavio.orischat.data

/**
 * A refused request: the HTTP status, the server's message and its optional error code.
 */
class ApiException(val status: Int, override val message: String, val code: String = "") : Exception(message)
