package top.cydatec.android.client.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import top.cydatec.android.client.R

// Display font of the device name on the home card.
val shuHeiTiFontFamily = FontFamily(Font(R.font.alimama))
