/*
 * Reads a bundled asset file fully as text, closing the reader afterwards. If the file cannot be
 * opened or read, it prints the stack trace and returns null.
 */
package top.cydatec.android.client.utils

import android.content.Context

object FileUtils {
    fun loadJSONFromAsset(context: Context, fileName: String): String? {
        return try {
            val inputStream = context.assets.open(fileName)
            inputStream.bufferedReader().use { reader ->
                reader.readText()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
