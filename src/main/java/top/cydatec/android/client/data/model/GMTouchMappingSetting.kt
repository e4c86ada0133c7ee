package top.cydatec.android.client.data.model

import kotlinx.serialization.Serializable

/**
 * Every property lacks a default, so kotlinx.serialization decoding fails when any of these ten
 * keys is missing.
 */
@Serializable
data class GMTouchMappingSetting(
   val type: Int,
   val keyCode: Long,
   val x: Int,
   val y: Int,
   val range: Int,
   val sensitivity: Int,
   val x1: Int,
   val y1: Int,
   val attribute: Int,
   val page: Int
)
