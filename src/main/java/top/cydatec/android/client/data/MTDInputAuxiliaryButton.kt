/*
 * Lists the five auxiliary inputs kept apart from the main button set.
 */
package top.cydatec.android.client.data

enum class MTDInputAuxiliaryButton {
    SL,
    SR,
    LEFT_MACRO,
    RIGHT_MACRO,
    TURBO
}
