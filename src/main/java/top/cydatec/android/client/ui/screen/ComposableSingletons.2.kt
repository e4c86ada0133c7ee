package top.cydatec.android.client.ui.screen
