// Stand-in for Expo's CodedException: an error with a code for the JS side.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
