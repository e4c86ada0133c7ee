/*
 * One slice of targetKey's macro, holding actions from startIndex out of totalActionCount.
 */
package top.cydatec.android.client.data

data class MTDMacroPage(
    val targetKey: Int,
    val totalActionCount: Int,
    val startIndex: Int,
    val actions: List<MTDMacroAction>
)
