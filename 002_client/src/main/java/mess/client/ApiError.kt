/*
 * Exception that carries a numeric status and a string code alongside its message.
 */
package mess.client

class ApiError(val status: Int, val code: String, message: String) : Exception(message)
