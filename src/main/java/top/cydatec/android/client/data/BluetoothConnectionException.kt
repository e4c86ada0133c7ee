/*
 * Exception type, holding only a message, for a failed Bluetooth connection.
 */
package top.cydatec.android.client.data

class BluetoothConnectionException(message: String) : Exception(message)
