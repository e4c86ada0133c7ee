/*
 * Exception type, holding only a message, for a command that timed out.
 */
package top.cydatec.android.client.data

class CommandTimeoutException(message: String) : Exception(message)
