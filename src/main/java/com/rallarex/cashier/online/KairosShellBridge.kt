package com.rallarex.cashier.online

import android.content.Context
import android.content.SharedPreferences
import android.webkit.JavascriptInterface
import java.util.UUID
import org.json.JSONObject

/**
 * جسر JavaScript للتطبيق: يكشف عنوان السحابة ومعلومات الغلاف ومعرّف الجهاز (device id).
 * `setPref/getPref` مخزن دائم في SharedPreferences بمفاتيح تبدأ بـ "pref:".
 */
@Suppress("unused")
class KairosShellBridge(private val ctx: Context) {

    private val prefs = ctx.getSharedPreferences("kairos_online_shell", Context.MODE_PRIVATE)

    @JavascriptInterface
    fun cloudUrl(): String = "https://app.till-cloud.example".trimEnd('/')

    // `kind` = "online-till" هوية جسر التطبيق.
    @JavascriptInterface
    fun info(): String = JSONObject()
        .put("kind", "online-till")
        .put("platform", "android")
        .put("version", "1.16.0")
        .toString()

    @JavascriptInterface
    fun getDeviceId(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) return existing
        val fresh = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_DEVICE_ID, fresh).apply()
        return fresh
    }

    @JavascriptInterface
    fun getPref(key: String): String = prefs.getString(prefKey(key), "") ?: ""

    @JavascriptInterface
    fun setPref(key: String, value: String) {
        prefs.edit().putString(prefKey(key), value).apply()
    }

    private fun prefKey(key: String): String = "pref:$key"

    private companion object {
        private const val KEY_DEVICE_ID = "device_id"
    }
}
