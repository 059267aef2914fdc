package com.rallarex.cashier.online

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * JavaScript interface for printing from the web UI.
 *
 * Everything runs on one background thread. Every method takes a numeric
 * [jobId] and reports its result back through
 * `window.__kairosPrintResult(jobId, result)`.
 */
class KairosPrintBridge(
  private val activity: Activity,
  private val webView: WebView,
) {
  companion object {
    const val PERMISSION_REQUEST = 4711
    private const val TAG = "KairosPrint"

    private const val MAX_JOB_BYTES = 4 * 1024 * 1024
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val WRITE_TIMEOUT_MS = 15_000
    private const val CLOSE_WAIT_MS = 4_000

    // Pacing of LAN writes, see [writePaced].
    private const val PACE_BYTES = 24 * 1024
    private const val PACE_CHUNK = 2048
    private const val PACE_GAP_MS = 25L
    private const val LEAD_SCAN_BYTES = 64
    private const val LEAD_PAUSE_MS = 150L
    private const val SETTLE_MS = 200L

    // The Bluetooth socket is reused while jobs keep arriving and closed
    // again once the link has been idle.
    private const val CONNECT_WATCHDOG_MS = 10_000L
    private const val WAKE_MS = 250L
    private const val LINK_IDLE_MS = 45_000L
    private const val LINK_NAP_MS = 10_000L
  }

  private val io = Executors.newSingleThreadExecutor { r ->
    Thread(r, "kairos-print").apply { isDaemon = true }
  }
  private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

  // --- LAN printer -------------------------------------------------------

  @JavascriptInterface
  fun sendLan(jobId: Int, host: String, port: Int, b64: String) {
    run(jobId) { lan(host, port, b64) }
  }

  // --- Bluetooth (Bluetooth Classic SPP) ---------------------------------

  @JavascriptInterface
  fun listBluetooth(jobId: Int) {
    run(jobId) { list() }
  }

  @JavascriptInterface
  fun sendBluetooth(
    jobId: Int,
    address: String,
    b64: String,
    chunk: Int,
    delayMs: Int,
  ) {
    run(jobId) { bluetooth(address, b64, chunk, delayMs) }
  }

  // --- Plumbing ----------------------------------------------------------

  private fun run(jobId: Int, work: () -> JSONObject) {
    io.execute {
      val result = try {
        work()
      } catch (e: Throwable) {
        Log.e(TAG, "job $jobId failed", e)
        fail("bridge", e.message ?: e.javaClass.simpleName)
      }
      post(jobId, result)
    }
  }

  private fun post(jobId: Int, result: JSONObject) {
    val script = "window.__kairosPrintResult && " +
      "window.__kairosPrintResult($jobId, $result);"
    webView.post { webView.evaluateJavascript(script, null) }
  }

  private fun fail(code: String, msg: String): JSONObject =
    JSONObject().put("ok", false).put("code", code).put("error", msg)

  private fun decode(base64: String): ByteArray =
    Base64.decode(base64, Base64.DEFAULT)

  // --- LAN ---------------------------------------------------------------

  private fun lan(host: String, port: Int, base64: String): JSONObject {
    val bytes = decode(base64)
    if (bytes.isEmpty() || bytes.size > MAX_JOB_BYTES) {
      return fail("io", "Bad job length.")
    }
    if (host.isBlank()) return fail("notfound", "No printer address.")
    val t0 = System.currentTimeMillis()
    var connectedAt = t0
    // `stage` records whether a failure came before or after the connect.
    var stage = "connect"
    try {
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, if (port > 0) port else 9100), CONNECT_TIMEOUT_MS)
        connectedAt = System.currentTimeMillis()
        stage = "write"
        socket.soTimeout = WRITE_TIMEOUT_MS
        // Disable Nagle so each paced chunk goes out at once.
        socket.tcpNoDelay = true
        val out = socket.getOutputStream()
        // soTimeout bounds reads only; a printer that stops reading would
        // block the write forever, so a watchdog closes the socket instead.
        val watchdog = Thread({
          try {
            Thread.sleep(WRITE_TIMEOUT_MS.toLong())
            socket.close()
          } catch (_: Exception) {
          }
        }, "kairos-lan-watchdog")
        watchdog.isDaemon = true
        watchdog.start()
        try {
          writePaced(out, bytes)
        } finally {
          watchdog.interrupt()
        }
        // Let the printer settle before the half-close.
        Thread.sleep(SETTLE_MS)
        // Half-close, then wait for the peer to close its side.
        socket.shutdownOutput()
        val lingered = !drain(socket)
        val t1 = System.currentTimeMillis()
        return JSONObject()
          .put("ok", true).put("bytes", bytes.size).put("ms", t1 - t0)
          .put("connectMs", connectedAt - t0).put("writeMs", t1 - connectedAt)
          .put("reused", false).put("lingered", lingered)
      }
    } catch (e: IOException) {
      // Connect and write failures both land here; `phase` tells them apart.
      return fail(
        "io",
        "تعذّر الاتصال بالطابعة $host:$port — ${e.message ?: "I/O error"}",
      ).put("phase", stage)
    }
  }

  /** Write a job with the leading ESC/POS init (ESC @) on its own, then the
   * next [PACE_BYTES] bytes in [PACE_CHUNK]-sized pieces with a short gap
   * between them, then whatever is left in a single write. */
  private fun writePaced(out: OutputStream, bytes: ByteArray) {
    val len = bytes.size
    var offset = 0
    // Only look for ESC/POS init within the first LEAD_SCAN_BYTES of a job.
    var i = 0
    while (i + 1 < len && i < LEAD_SCAN_BYTES) {
      if (bytes[i] == 0x1B.toByte() && bytes[i + 1] == 0x40.toByte()) {
        offset = i + 2
        break
      }
      i++
    }
    if (offset > 0) {
      out.write(bytes, 0, offset)
      out.flush()
      if (offset < len) Thread.sleep(LEAD_PAUSE_MS)
    }
    var sent = offset
    val end = minOf(len, offset + PACE_BYTES)
    while (sent < end) {
      val n = minOf(PACE_CHUNK, end - sent)
      out.write(bytes, sent, n)
      out.flush()
      sent += n
      if (sent < len) Thread.sleep(PACE_GAP_MS)
    }
    if (sent < len) {
      out.write(bytes, sent, len - sent)
      out.flush()
    }
  }

  /** Wait up to [CLOSE_WAIT_MS] for the printer to close its side after the
   * half-close, discarding anything it sends.
   *
   * Returns true when the peer closed (end of stream), false on a timeout or
   * any other I/O error. */
  private fun drain(s: Socket): Boolean {
    try {
      s.soTimeout = CLOSE_WAIT_MS
      val sink = ByteArray(256)
      val stream = s.getInputStream()
      while (true) {
        if (stream.read(sink) < 0) return true
      }
    } catch (_: IOException) {
      return false
    }
  }

  // --- Bluetooth ---------------------------------------------------------

  private fun adapter(): BluetoothAdapter? =
    (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  /** Android 12+ needs an explicit runtime grant before touching the
   * adapter. Returns true when permission is missing so the caller can
   * answer `permission` instead of silently getting an empty list. */
  private fun permissionMissing(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
    val granted = ContextCompat.checkSelfPermission(
      activity, Manifest.permission.BLUETOOTH_CONNECT,
    ) == PackageManager.PERMISSION_GRANTED
    if (!granted) {
      // Ask now so the grant is ready for the next attempt. This must run
      // on the main thread.
      activity.runOnUiThread {
        ActivityCompat.requestPermissions(
          activity, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), PERMISSION_REQUEST,
        )
      }
    }
    return !granted
  }

  private fun readyOrFail(): JSONObject? {
    val a = adapter() ?: return fail("unsupported", "هذا الجهاز لا يدعم البلوتوث.")
    if (permissionMissing())
      return fail("permission", "إذن البلوتوث غير ممنوح. اضغط «سماح» ثم أعد المحاولة.")
    if (!a.isEnabled) return fail("off", "البلوتوث مطفأ على هذا الجهاز.")
    return null
  }

  private fun list(): JSONObject {
    readyOrFail()?.let { return it }
    val a = adapter()!!

    val bonded = try {
      a.bondedDevices ?: emptySet()
    } catch (_: SecurityException) {
      return fail("permission", "إذن البلوتوث غير ممنوح.")
    }

    val devices = bonded.map { d ->
      val cls = try {
        d.bluetoothClass?.majorDeviceClass ?: 0
      } catch (_: SecurityException) {
        0
      }
      Triple(
        try {
          d.name ?: ""
        } catch (_: SecurityException) {
          ""
        },
        d.address ?: "",
        cls,
      )
    }.sortedWith(
      compareBy(
        { if (it.third == BluetoothClass.Device.Major.IMAGING) 0 else 1 },
        { it.first.lowercase() },
      ),
    )

    val out = JSONArray()
    for ((name, address, cls) in devices) {
      if (address.isEmpty()) continue
      out.put(JSONObject().put("name", name).put("address", address).put("cls", cls))
    }
    return JSONObject().put("ok", true).put("devices", out)
  }

  private fun bluetooth(
    address: String,
    base64: String,
    chunkSize: Int,
    perChunkDelayMs: Int,
  ): JSONObject {
    val addr = address.trim().uppercase()
    val chunk = chunkSize.coerceIn(64, 16 * 1024)
    val delay = perChunkDelayMs.toLong().coerceIn(0, 500)
    val bytes = decode(base64)
    if (bytes.isEmpty() || bytes.size > MAX_JOB_BYTES) {
      return fail("io", "Bad job length.")
    }
    if (!BluetoothAdapter.checkBluetoothAddress(addr)) {
      return fail("notfound", "عنوان بلوتوث غير صالح.")
    }
    readyOrFail()?.let { return it }
    val a = adapter()!!
    val device = try {
      a.getRemoteDevice(addr)
    } catch (_: IllegalArgumentException) {
      return fail("notfound", "عنوان بلوتوث غير صالح.")
    }

    val bonded = try {
      device.bondState == BluetoothDevice.BOND_BONDED
    } catch (_: SecurityException) {
      false
    }
    if (!bonded) {
      return fail(
        "notfound",
        "الطابعة $addr غير مقترنة. اقترنها من إعدادات بلوتوث في أندرويد أولاً.",
      )
    }

    // Jobs are serialised here, and the RFCOMM link is reused between them.
    synchronized(jobLock) {
      val t0 = System.currentTimeMillis()
      var attempt = 0
      while (true) {
        attempt++
        // `reused` is true when an existing connected link to this printer
        // is used for the job.
        var reused = false
        var offset = 0
        try {
          var socket = link
          if (socket == null || linkAddress != addr || !socket.isConnected) {
            closeLink()
            try {
              a.cancelDiscovery()
            } catch (_: SecurityException) {
            }
            // Try the secure RFCOMM channel first, then the insecure one.
            socket = connect(device, true)
              ?: connect(device, false)
              ?: return fail(
                "timeout",
                "الطابعة $addr لم تستجب. تأكد أنها مشغّلة وقريبة وغير متصلة بجهاز آخر.",
              )
            link = socket
            linkAddress = addr
            reused = false
          } else {
            reused = true
          }

          // Wake the printer on a new link or one that has napped longer
          // than LINK_NAP_MS.
          if (!reused || System.currentTimeMillis() - linkLastUsed > LINK_NAP_MS) Thread.sleep(WAKE_MS)

          val tReady = System.currentTimeMillis()
          val out = socket.outputStream
          while (offset < bytes.size) {
            val n = minOf(chunk, bytes.size - offset)
            out.write(bytes, offset, n)
            out.flush()
            offset += n
            if (delay > 0) Thread.sleep(delay)
          }
          // Let the printer drain its buffer, but keep the link open.
          Thread.sleep(SETTLE_MS)
          val t1 = System.currentTimeMillis()
          linkLastUsed = t1
          armIdleCloser()
          return JSONObject()
            .put("ok", true).put("bytes", bytes.size).put("ms", t1 - t0)
            .put("connectMs", tReady - t0).put("writeMs", t1 - tReady - SETTLE_MS)
            .put("reused", reused)
        } catch (_: SecurityException) {
          closeLink()
          return fail("permission", "إذن البلوتوث غير ممنوح.")
        } catch (e: IOException) {
          // A reused link may be stale. Retry exactly once on a *fresh*
          // socket, and only when nothing was written yet: re-sending a
          // chunk that already arrived would print it twice.
          closeLink()
          val neverTouchedWire = reused && offset == 0 && attempt == 1
          if (neverTouchedWire) {
            Log.i(TAG, "stale link to $addr, reconnecting: ${e.message}")
            continue
          }
          val code = if ((e.message ?: "").lowercase().let {
              it.contains("busy") || it.contains("in use")
            }) "busy" else "io"
          return fail(code, "تعذّر الإرسال إلى $addr — ${e.message ?: "I/O error"}")
        }
      }
    }
  }

  // Guards `link` between print jobs and the idle closer thread.
  private val jobLock = Any()

  @Volatile private var link: BluetoothSocket? = null
  @Volatile private var linkAddress = ""
  @Volatile private var linkLastUsed = 0L
  @Volatile private var idleCloserRunning = false

  private fun closeLink() {
    val s = link ?: return
    link = null
    linkAddress = ""
    try {
      s.close()
    } catch (_: IOException) {
    }
  }

  /** Close the Bluetooth link once it has been unused for [LINK_IDLE_MS],
   * checking every 5 seconds. */
  private fun armIdleCloser() {
    if (idleCloserRunning) return
    idleCloserRunning = true
    val t = Thread({
      try {
        while (true) {
          Thread.sleep(5_000L)
          synchronized(jobLock) {
            if (link == null) {
              idleCloserRunning = false
              return@Thread
            }
            if (System.currentTimeMillis() - linkLastUsed >= LINK_IDLE_MS) {
              Log.i(TAG, "closing idle link to $linkAddress")
              closeLink()
              idleCloserRunning = false
              return@Thread
            }
          }
        }
      } catch (_: InterruptedException) {
        idleCloserRunning = false
      }
    }, "kairos-bt-idle")
    t.isDaemon = true
    t.start()
  }

  /** `BluetoothSocket.connect()` blocks. One that hangs would pin the only
   * print thread, so a watchdog closes the socket after [CONNECT_WATCHDOG_MS]
   * and lets the connect fail instead. */
  private fun connect(device: BluetoothDevice, secure: Boolean): BluetoothSocket? {
    val socket = try {
      if (secure) device.createRfcommSocketToServiceRecord(sppUuid)
      else device.createInsecureRfcommSocketToServiceRecord(sppUuid)
    } catch (e: Exception) {
      Log.w(TAG, "createRfcommSocket(secure=$secure) failed: ${e.message}")
      return null
    }
    val timedOut = AtomicBoolean(false)
    val watchdog = Thread({
      try {
        Thread.sleep(CONNECT_WATCHDOG_MS)
      } catch (_: InterruptedException) {
        return@Thread
      }
      timedOut.set(true)
      try {
        socket.close()
      } catch (_: IOException) {
      }
    }, "kairos-bt-watchdog")
    watchdog.isDaemon = true
    watchdog.start()
    try {
      socket.connect()
      watchdog.interrupt()
      return socket
    } catch (e: Exception) {
      watchdog.interrupt()
      Log.w(
        TAG,
        "connect(secure=$secure) failed" +
          (if (timedOut.get()) " (timeout)" else "") + ": ${e.message}",
      )
      try {
        socket.close()
      } catch (_: IOException) {
      }
      return null
    }
  }
}
