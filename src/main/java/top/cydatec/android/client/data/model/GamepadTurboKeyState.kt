/*
 * The three turbo modes a key can be in: off, on or automatic.
 */
package top.cydatec.android.client.data.model

enum class GamepadTurboKeyState{
    OFF,
    ON,
    AUTO,
}
