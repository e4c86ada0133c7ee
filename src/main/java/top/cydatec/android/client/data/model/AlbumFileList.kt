/*
 * Serializable listing that pairs a path with the album entries it holds.
 */
package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumFileList(
    val currentPath: String,
    val files: List<AlbumFile>
)
