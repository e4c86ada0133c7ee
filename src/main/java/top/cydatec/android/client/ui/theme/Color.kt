package top.cydatec.android.client.ui.theme

import androidx.compose.ui.graphics.Color

// The app's red accent (buttons, selected tabs, slider tracks, key highlights).
val themeColor = Color(0xFFEC2333)
