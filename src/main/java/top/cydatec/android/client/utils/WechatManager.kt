package top.cydatec.android.client.utils

import android.app.Application
import android.content.Context
import android.widget.Toast
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import top.cydatec.android.client.R

/**
 * WeChat open SDK: registers the app and opens the WeChat customer service chat.
 */
object WechatManager {
    // The app's WeChat ids; placeholders like the Discord invite link beside it in MainScreen.
    private const val APP_ID = "YOUR_WECHAT_APP_ID"
    private const val CORP_ID = "YOUR_WECHAT_CORP_ID"
    private const val CUSTOMER_SERVICE_URL = "https://work.weixin.qq.com/kfid/YOUR_KFID"

    private var api: IWXAPI? = null

    fun init(application: Application) {
        api = WXAPIFactory.createWXAPI(application, APP_ID, true).also { it.registerApp(APP_ID) }
    }

    /** False before init. */
    fun isWXAppInstalled(): Boolean = api?.isWXAppInstalled == true

    fun openCustomerService(context: Context) {
        val wxApi = api
        if (wxApi == null || !wxApi.isWXAppInstalled) {
            Toast.makeText(context, R.string.text_wechat_not_installed, Toast.LENGTH_SHORT).show()
            return
        }
        wxApi.sendReq(WXOpenCustomerServiceChat.Req().apply {
            corpId = CORP_ID
            url = CUSTOMER_SERVICE_URL
        })
    }
}
