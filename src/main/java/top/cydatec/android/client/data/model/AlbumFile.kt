/*
 * Serializable record describing one album entry: its name, file and thumbnail paths, their URLs,
 * and an integer type code.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumFile(
    val fileName: String,
    val filePath: String,
    val thumbPath: String,
    val fileUrl: String,
    val thumbUrl: String,
    val fileType: Int
)
