package com.rallarex.cashier.online

import android.content.Context
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * الكاشير الأونلاين: WebView يحمّل واجهة الكاشير الحيّة من عنوان السحابة.
 *
 * عند فشل تحميل الإطار الرئيسي تُفتح شاشة إعادة الاتصال المدمجة بدل شاشة بيضاء صامتة.
 *
 * يُسجَّل إصدار WebView الظاهر لكل جهاز (adb logcat -s KairosOnline:I). يُمنع تحميل
 * الواجهة فوق WebView أقدم من الحد الأدنى — يُعرض شرح إلى أن يُحدَّث "Android System WebView".
 */
class MainActivity : AppCompatActivity() {

    private var webView: WebView? = null
    private var wifiLock: WifiManager.WifiLock? = null

    // عنوان السحابة الذي تُحمَّل منه الواجهة.
    private val cloudUrl: String
        get() = "https://app.till-cloud.example".trimEnd('/')

    // رقم الإصدار الرئيسي الأدنى لـ WebView.
    private val minWebViewMajor = 90

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (cloudUrl.isBlank()) {
            setContentView(
                errorView(
                    "لم يُضبط عنوان الخدمة",
                    "هذه النسخة بُنيت بدون عنوان الخدمة السحابية. تواصل مع الدعم — التطبيق بحاجة إلى إعادة تثبيت.",
                )
            )
            return
        }

        // يُسجَّل اسم حزمة WebView وإصدارها للتشخيص.
        val wvPkg = WebViewCompat.getCurrentWebViewPackage(this)
        Log.i(TAG, "system WebView: ${wvPkg?.packageName} ${wvPkg?.versionName}" + cloudUrl)

        // بوّابة الحد الأدنى: WebView قديم ⇒ شاشة شرح بدل تحميل الواجهة.
        val major = wvPkg?.versionName?.substringBefore('.')?.toIntOrNull() ?: 0
        if (major in 1..minWebViewMajor - 1) {
            setContentView(
                errorView(
                    "متصفّح النظام قديم",
                    "حدّث «Android System WebView» من متجر Play ثم أعد فتح التطبيق.\n\n" +
                        "الإصدار الحالي: ${wvPkg?.versionName ?: "غير معروف"} — " +
                        "المطلوب $minWebViewMajor أو أحدث."
                )
            )
            return
        }

        // يُبقي الواي فاي صاحياً أثناء توفير الطاقة.
        acquireWifiLock()

        val wv = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            // يُمنع التعتيم الخوارزمي كي لا تُقلَب ألوان صفحة الكاشير.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false)
            }
            addJavascriptInterface(KairosShellBridge(this@MainActivity), "KairosShell")
            addJavascriptInterface(KairosPrintBridge(this@MainActivity, this), "KairosPrint")

            webViewClient = object : WebViewClient() {
                // يُسمح فقط بعنوان السحابة وملفات asset المحلية؛ أي عنوان آخر يُحجب.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    // يجب أن ينتهي المضيف بعد عنوان السحابة مباشرة، لا أن يبدأ به اسم نطاق آخر.
                    val cloud = url.startsWith(cloudUrl) && url.getOrNull(cloudUrl.length).let { it == null || it in "/?#" }
                    return !cloud && !url.startsWith("file:///android_asset/")
                }

                // فشل الإطار الرئيسي يفتح شاشة إعادة الاتصال (لا شاشة بيضاء صامتة).
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    if (!request.isForMainFrame) return
                    Log.w(TAG, "main-frame load failed: ${error.errorCode} ${error.description}")
                    view.loadUrl(RECONNECT_URL)
                }
            }
        }
        webView = wv
        setContentView(wv)
        wv.loadUrl(cloudUrl)
    }

    /** زر الرجوع يُبتلع كي لا يُغلق التطبيق. */
    @Deprecated("Deprecated in Java")
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)

    fun retryLoad() {
        webView?.loadUrl(cloudUrl)
    }

    private fun errorView(title: String, body: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.parseColor("#1B2A41"))
        setPadding(48, 96, 48, 48)
        addView(TextView(this@MainActivity).apply {
            text = title
            setTextColor(Color.parseColor("#F2F2F2"))
            textSize = 20f
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        })
        addView(TextView(this@MainActivity).apply {
            text = body
            setTextColor(Color.parseColor("#B8C2D1"))
            textSize = 14f
            setPadding(0, 24, 0, 0)
        })
    }

    private fun acquireWifiLock() {
        if (wifiLock != null) return
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
            wifiLock = wm.createWifiLock(wifiLockMode(), "kairos:till").apply {
                setReferenceCounted(false)
                acquire()
            }
            Log.i(TAG, "wifi lock held")
        } catch (e: Exception) {
            Log.w(TAG, "wifi lock unavailable: ${e.message}")
            wifiLock = null
        }
    }

    private fun wifiLockMode(): Int =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            WifiManager.WIFI_MODE_FULL_LOW_LATENCY
        else
            @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF

    override fun onDestroy() {
        try { if (wifiLock?.isHeld == true) wifiLock?.release() } catch (e: Exception) { }
        wifiLock = null
        super.onDestroy()
    }

    private companion object {
        private const val TAG = "KairosOnline"

        // شاشة إعادة الاتصال المدمجة عند فشل تحميل الصفحة.
        private const val RECONNECT_URL = "file:///android_asset/reconnect.html"
    }
}
