/*
 * Tests call the two JavaScript bridges on the WebView that MainActivity creates under
 * Robolectric, the same way the page would. KairosShell calls return their values directly.
 * KairosPrint calls answer later by evaluating window.__kairosPrintResult(jobId, json) on the
 * WebView, so the print helper keeps running the main looper and reading the last evaluated script
 * until that call appears. LAN tests use loopback ServerSockets as printers. Bluetooth tests use a
 * shadowed adapter, bonded devices and RFCOMM sockets, and grant BLUETOOTH_CONNECT first where the
 * test needs it.
 */
package com.rallarex.cashier.online

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread

/** The page's view of the two bridges MainActivity registers on its WebView. */
@RunWith(RobolectricTestRunner::class)
class BridgesTest {

    /**
     * Each call builds and sets up a fresh activity. The WebView must be the first child of the
     * content view, or the cast fails.
     */
    private fun webView(): WebView = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private fun shell() = shadowOf(webView()).getJavascriptInterface("KairosShell") as KairosShellBridge

    /**
     * Job bytes reach the bridges as standard Base64 text, which this produces.
     */
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** Runs one KairosPrint call and returns what it hands to window.__kairosPrintResult. */
    private fun print(wv: WebView = webView(), jobId: Int = 7, call: (KairosPrintBridge, Int) -> Unit): JSONObject {
        // The shadow keeps only the most recently evaluated script, so the result call must be the
        // last script evaluated when a poll reads it.
        val shadow = shadowOf(wv)
        call(shadow.getJavascriptInterface("KairosPrint") as KairosPrintBridge, jobId)
        val head = "window.__kairosPrintResult($jobId, "
        // Polling gives up after 30 seconds, which leaves room for the slow socket cases such as
        // the 4 MiB write test.
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            // Idling runs any tasks posted to the main thread, so a result posted from a worker
            // gets evaluated; the 20 ms sleep lets background work move on between polls.
            shadowOf(Looper.getMainLooper()).idle()
            val script = shadow.lastEvaluatedJavascript
            if (script != null && script.contains(head)) {
                // For example, "window.__kairosPrintResult(7, {\"ok\":true});" becomes {"ok":true}
                // once the text after the head is cut before the last ");".
                return JSONObject(script.substringAfter(head).substringBeforeLast(");"))
            }
            Thread.sleep(20)
        }
        throw AssertionError("no answer for job $jobId")
    }

    @Test
    fun shellAnswersCloudUrlAndInfo() {
        val shell = shell()
        assertEquals("https://app.till-cloud.example", shell.cloudUrl())
        val info = JSONObject(shell.info())
        assertEquals("online-till", info.getString("kind"))
        assertEquals("android", info.getString("platform"))
        assertEquals(BuildConfig.VERSION_NAME, info.getString("version"))
    }

    @Test
    fun deviceIdAndPrefsLastAcrossActivities() {
        // The second shell() builds a new activity, so the device ID and the stored pref must
        // outlive the first activity; a key that was never set reads back as an empty string.
        val first = shell()
        val id = first.getDeviceId()
        assertTrue(id.isNotBlank())
        assertEquals(id, first.getDeviceId())
        first.setPref("printer", "lan:192.0.2.10")
        val second = shell()
        assertEquals(id, second.getDeviceId())
        assertEquals("lan:192.0.2.10", second.getPref("printer"))
        assertEquals("", second.getPref("never-set"))
    }

    @Test
    fun sendLanDeliversThePacedJobByteForByte() {
        // The job is 0x1B 0x40 followed by 5000 bytes that cycle through 0 to 250, 5002 bytes in
        // all, so any dropped or reordered byte breaks the comparison.
        val job = byteArrayOf(0x1B, 0x40) + ByteArray(5000) { (it % 251).toByte() }
        // Port 0 picks a free port, with a backlog of 1, bound to loopback only.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            val got = ByteArrayOutputStream()
            // readBytes returns only when the peer closes, so this thread finishes only after the
            // bridge closes its socket; join waits at most 5 seconds.
            val printer = thread { server.accept().use { got.write(it.getInputStream().readBytes()) } }
            val answer = print { bridge, id -> bridge.sendLan(id, "127.0.0.1", server.localPort, b64(job)) }
            printer.join(5_000)
            assertTrue(answer.toString(), answer.getBoolean("ok"))
            assertEquals(job.size, answer.getInt("bytes"))
            assertTrue(job.contentEquals(got.toByteArray()))
        }
    }

    @Test
    fun sendLanErrorsAnswerTheirCodes() {
        // An empty payload answers io, and a blank host answers notfound.
        val empty = print { bridge, id -> bridge.sendLan(id, "127.0.0.1", 9100, "") }
        assertEquals("io", empty.getString("code"))
        val noHost = print { bridge, id -> bridge.sendLan(id, " ", 9100, b64(byteArrayOf(1))) }
        assertEquals("notfound", noHost.getString("code"))
        // The server is closed as soon as its port is read, so a connect to that port is expected
        // to be refused, which answers io with phase connect.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val refused = print { bridge, id -> bridge.sendLan(id, "127.0.0.1", closedPort, b64(byteArrayOf(1))) }
        assertEquals("io", refused.getString("code"))
        assertEquals("connect", refused.getString("phase"))
    }

    @Test
    fun sendLanToAPrinterThatStopsReadingAnswersAWriteError() {
        // The small receive buffer is set before bind. The socket is never accepted, so the 4 MiB
        // job fills the buffers and the bridge must answer io with phase write.
        val server = ServerSocket().apply {
            receiveBufferSize = 4096
            bind(InetSocketAddress("127.0.0.1", 0), 1)
        }
        // The connection waits in the backlog, never accepted nor read.
        server.use {
            val job = ByteArray(4 * 1024 * 1024)
            val answer = print { bridge, id -> bridge.sendLan(id, "127.0.0.1", server.localPort, b64(job)) }
            assertEquals("io", answer.getString("code"))
            assertEquals("write", answer.getString("phase"))
        }
    }

    private fun adapter(): BluetoothAdapter =
        (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private fun grantBluetooth() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * The device is made bonded with the given name; a null cls leaves its Bluetooth class unset.
     */
    private fun paired(address: String, name: String, cls: Int?): BluetoothDevice =
        adapter().getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
            if (cls != null) shadowOf(it).setBluetoothClass(BluetoothClass(cls))
        }

    @Test
    fun listBluetoothPutsImagingFirstThenSortsByName() {
        grantBluetooth()
        shadowOf(adapter()).setEnabled(true)
        shadowOf(adapter()).setBondedDevices(setOf(
            paired("00:11:22:33:44:01", "Beta", null),
            paired("00:11:22:33:44:02", "Zeta Printer", 0x0680),
            paired("00:11:22:33:44:03", "alpha phone", 0x020C),
        ))
        val devices = print { bridge, id -> bridge.listBluetooth(id) }.getJSONArray("devices")
        val names = (0 until devices.length()).map { devices.getJSONObject(it).getString("name") }
        assertEquals(listOf("Zeta Printer", "alpha phone", "Beta"), names)
        assertEquals("00:11:22:33:44:02", devices.getJSONObject(0).getString("address"))
    }

    @Test
    fun listBluetoothAnswersOffAndPermission() {
        // With the adapter on but no permission granted, the answer is permission; with the
        // permission granted but the adapter off, it is off.
        shadowOf(adapter()).setEnabled(true)
        assertEquals("permission", print { bridge, id -> bridge.listBluetooth(id) }.getString("code"))
        grantBluetooth()
        shadowOf(adapter()).setEnabled(false)
        assertEquals("off", print { bridge, id -> bridge.listBluetooth(id) }.getString("code"))
    }

    @Test
    fun sendBluetoothWritesToTheRfcommSocketAndReusesTheLink() {
        grantBluetooth()
        shadowOf(adapter()).setEnabled(true)
        val printer = paired("00:11:22:33:44:55", "Receipt", 0x0680)
        // The bytes the bridge writes to an RFCOMM socket for this UUID come out of this sink. The
        // reader collects exactly two jobs' worth, 600 bytes.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        val job = ByteArray(300) { it.toByte() }
        val got = ByteArrayOutputStream()
        val reader = thread { repeat(2 * job.size) { got.write(sink.read()) } }
        // Both sends use the same page, so the second call, job 2, must find the link from job 1
        // and report reused as true.
        val page = webView()
        val send = { bridge: KairosPrintBridge, id: Int -> bridge.sendBluetooth(id, "00:11:22:33:44:55", b64(job), 128, 0) }
        val first = print(page, 1, send)
        assertTrue(first.toString(), first.getBoolean("ok"))
        assertEquals(false, first.getBoolean("reused"))
        assertEquals(job.size, first.getInt("bytes"))
        assertTrue(print(page, 2, send).getBoolean("reused"))
        reader.join(5_000)
        assertTrue(got.toByteArray().contentEquals(job + job))
    }

    @Test
    fun sendBluetoothToABadOrUnpairedAddressAnswersNotfound() {
        grantBluetooth()
        shadowOf(adapter()).setEnabled(true)
        val job = b64(byteArrayOf(1))
        // A malformed address and a well-formed address that was never paired both answer
        // notfound.
        assertEquals("notfound", print { bridge, id -> bridge.sendBluetooth(id, "not-an-address", job, 512, 0) }.getString("code"))
        assertEquals("notfound", print { bridge, id -> bridge.sendBluetooth(id, "00:11:22:33:44:66", job, 512, 0) }.getString("code"))
    }
}
