package top.cydatec.android.client.utils

import android.content.Context

/**
 * Flags kept outside the app's JSON preferences, readable before the privacy policy is accepted.
 */
object PreferenceHelper {
    private const val PREFS_NAME = "IINEPreferences"
    private const val KEY_PRIVACY_POLICY_ACCEPTED = "PrivacyPolicyAccepted"

    fun isPrivacyPolicyAccepted(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_PRIVACY_POLICY_ACCEPTED, false)

    fun setPrivacyPolicyAccepted(context: Context, accepted: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PRIVACY_POLICY_ACCEPTED, accepted)
            .apply()
    }
}
