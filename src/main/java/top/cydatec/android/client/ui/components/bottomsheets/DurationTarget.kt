/*
 * Marks a duration as belonging either to a step or to the gap after one.
 */
package top.cydatec.android.client.ui.components.bottomsheets

private sealed class DurationTarget {
    data class Step(val stepIndex: Int, val duration: Long) : DurationTarget()
    data class Interval(val afterStepIndex: Int?, val duration: Long) : DurationTarget()
}
