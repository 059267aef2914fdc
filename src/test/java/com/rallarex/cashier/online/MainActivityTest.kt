/*
 * Checks MainActivity under Robolectric: the window flags, the WebView settings and both bridges,
 * which URL loads, the navigation filter, the fallback to a bundled reconnect page, back-key
 * handling, and a Wi-Fi lock tied to the lifecycle. Helpers build a set-up activity, take the
 * first content child, and count active Wi-Fi locks through the shadow WifiManager. Fake
 * WebResourceRequest and WebResourceError objects are passed straight to the WebView's client. The
 * system WebView version is set through ShadowWebView before launch, and that version decides
 * whether the till loads.
 */
package com.rallarex.cashier.online

import android.content.Context
import android.content.pm.PackageInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The address the activity must load; BridgesTest expects the same value from
     * KairosShell.cloudUrl().
     */
    private val cloud = "https://app.till-cloud.example"

    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun content(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    private fun wifiLocks(): Int = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
    ).activeLockCount

    /**
     * Only the URL and the main-frame flag vary; every other request field is fixed.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun webViewPackage(version: String) =
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = version
        })

    @Test
    fun opensTheTillInAWebViewWithBothBridges() {
        val activity = launch().get()
        val flags = activity.window.attributes.flags
        // FLAG_KEEP_SCREEN_ON is one bit in a bitmask, so it is tested by masking rather than by
        // equality.
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val webView = content(activity) as WebView
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        val shadow = shadowOf(webView)
        assertTrue(shadow.getJavascriptInterface("KairosShell") is KairosShellBridge)
        assertTrue(shadow.getJavascriptInterface("KairosPrint") is KairosPrintBridge)
        assertEquals(cloud, shadow.lastLoadedUrl)
    }

    @Test
    fun oldSystemWebViewGetsTheExplanationAndNothingLoads() {
        // 89.0.4389.105 is below the required major version 90. Instead of a WebView, a
        // LinearLayout shows a title and a body naming the installed version and the required 90,
        // and no Wi-Fi lock is taken.
        webViewPackage("89.0.4389.105")
        val activity = launch().get()
        val screen = content(activity) as LinearLayout
        assertEquals("متصفّح النظام قديم", (screen.getChildAt(0) as TextView).text.toString())
        val body = (screen.getChildAt(1) as TextView).text.toString()
        assertTrue(body, body.contains("89.0.4389.105") && body.contains("المطلوب 90"))
        assertEquals(0, wifiLocks())
    }

    @Test
    fun webView90LoadsTheCloudAddress() {
        webViewPackage("90.0.4430.91")
        val webView = content(launch().get()) as WebView
        assertEquals(cloud, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun navigationFilterPassesCloudAndAssetsOnly() {
        val webView = content(launch().get()) as WebView
        val client = shadowOf(webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$cloud/till/sale", true)))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("file:///android_asset/reconnect.html", true)))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/", true)))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("$cloud.elsewhere.example/", true)))
    }

    @Test
    fun mainFrameErrorOpensReconnectPageAndRetryLoadsCloudAgain() {
        val activity = launch().get()
        val webView = content(activity) as WebView
        val shadow = shadowOf(webView)
        // An error on a subresource leaves the page as it is. Only a main-frame error switches to
        // the reconnect asset, and retryLoad then loads the cloud address again.
        shadow.webViewClient.onReceivedError(webView, request("$cloud/app.js", false), error)
        assertEquals(cloud, shadow.lastLoadedUrl)
        shadow.webViewClient.onReceivedError(webView, request(cloud, true), error)
        assertEquals("file:///android_asset/reconnect.html", shadow.lastLoadedUrl)
        activity.retryLoad()
        assertEquals(cloud, shadow.lastLoadedUrl)
    }

    @Test
    fun reconnectPageIsAnAssetWhoseButtonGoesBackToTheTill() {
        val activity = launch().get()
        // The asset is read straight from the APK assets. It must be right-to-left and have a
        // button that uses KairosShell.cloudUrl().
        val page = activity.assets.open("reconnect.html").bufferedReader().readText()
        assertTrue(page.contains("dir=\"rtl\""))
        assertTrue(page.contains("<button") && page.contains("KairosShell.cloudUrl()"))
    }

    @Test
    fun backIsSwallowed() {
        val activity = launch().get()
        // The back key down must be consumed, returning true, and the activity must not be
        // finishing after the key up.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun wifiLockHeldWhileRunningAndReleasedOnDestroy() {
        val controller = launch()
        assertNotNull(controller.get())
        // Setup takes exactly one Wi-Fi lock, and running pause, stop and destroy must release it
        // back to zero.
        assertEquals(1, wifiLocks())
        controller.pause().stop().destroy()
        assertEquals(0, wifiLocks())
    }
}
