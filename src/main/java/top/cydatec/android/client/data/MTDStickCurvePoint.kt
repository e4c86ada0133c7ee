/*
 * Pairs one input value with the output it maps to on a stick curve.
 */
package top.cydatec.android.client.data

data class MTDStickCurvePoint(
    val input: Int,
    val output: Int,
)
