package com.welvebex.mic

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.net.HttpURLConnection

/**
 * Hosts the bundled web app in a WebView (served from the app's own assets)
 * and bridges it to the native stream and video engines.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var surface: android.view.SurfaceView
    private var videoOn = false
    private val main = Handler(Looper.getMainLooper())
    private var pendingPerm: android.webkit.PermissionRequest? = null
    private var pendingVideo: (() -> Unit)? = null
    private var fileCb: ValueCallback<Array<Uri>>? = null

    @Suppress("SetJavaScriptEnabled")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()

        web = WebView(this)

        // The camera preview (SurfaceView) sits BELOW the WebView so the web UI
        // controls stay drawn over the live video. Hidden until the camera opens.
        surface = android.view.SurfaceView(this).apply { visibility = android.view.View.GONE }
        surface.holder.addCallback(object : android.view.SurfaceHolder.Callback {
            // The preview is re-attached only while video is on, e.g. when the surface is
            // recreated after returning from the background.
            override fun surfaceCreated(h: android.view.SurfaceHolder) { if (videoOn) LiveVideo.preview(surface) }
            override fun surfaceChanged(h: android.view.SurfaceHolder, format: Int, width: Int, height: Int) {
                if (videoOn) LiveVideo.preview(surface, width, height)
            }
            // Only the preview stops here, and the camera stays open until showVideo(false).
            override fun surfaceDestroyed(h: android.view.SurfaceHolder) { LiveVideo.stopPreview() }
        })
        setContentView(android.widget.FrameLayout(this).apply {
            addView(surface, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(web, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        })
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Assets come through the loader over https, not file URLs.
            allowFileAccess = false
        }
        web.addJavascriptInterface(Bridge(), "Native")
        web.webViewClient = object : WebViewClient() {
            // Serve the bundled app through the asset loader.
            override fun shouldInterceptRequest(v: WebView, req: WebResourceRequest): WebResourceResponse? =
                assets.shouldInterceptRequest(req.url)
            // Keep the app shell on-screen; anything that isn't our asset host
            // opens in the browser instead of taking over the WebView.
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                // Pages on the asset host stay in the WebView.
                if (req.url.host == "appassets.androidplatform.net") return false
                startActivity(Intent(Intent.ACTION_VIEW, req.url))
                return true
            }
        }
        // Grant the page's mic capture, asking for RECORD_AUDIO first if needed.
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: android.webkit.PermissionRequest) {
                main.post {
                    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                        // Only audio capture is granted, whatever else the page asked for.
                        request.grant(arrayOf(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    } else {
                        pendingPerm = request
                        requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 7)
                    }
                }
            }
            // <input type="file"> opens the system document picker.
            override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                // An earlier chooser callback that was never answered gets null first, so the
                // page's previous pick ends as cancelled before the new one is stored.
                fileCb?.onReceiveValue(null); fileCb = cb
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("audio/*", "video/*"))
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                // If no activity can take the intent, false tells WebView no chooser is showing,
                // and fileCb is cleared so onActivityResult cannot answer it.
                return try { startActivityForResult(intent, 9); true }
                       catch (e: Exception) { fileCb = null; false }
            }
        }

        // Ask for the mic, and on Android 13+ for notifications, in one dialog.
        val wanted = mutableListOf(android.Manifest.permission.RECORD_AUDIO)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) wanted.add(android.Manifest.permission.POST_NOTIFICATIONS)
        requestPermissions(wanted.toTypedArray(), 5)

        // A real https origin the bundled assets are served from.
        web.loadUrl("https://appassets.androidplatform.net/assets/www/index.html")
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, res: IntArray) {
        // Code 11 comes only from videoOpen, and returning here keeps a camera answer from
        // resolving a pending mic request.
        if (code == 11) {      // camera permission → open the live video
            if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                pendingVideo?.invoke()
            else js("window.videoOpened && window.videoOpened('The app needs the camera for live video. Allow it in the phone settings.')")
            // Cleared in both outcomes so a later grant cannot replay an old open.
            pendingVideo = null; return
        }
        // Request codes 5 (startup) and 7 (page mic request) both land here. The pending request
        // is taken and cleared first so it is answered once, and when nothing is pending, as after
        // the startup dialog, this returns.
        val r = pendingPerm ?: return; pendingPerm = null
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            r.grant(arrayOf(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE)) else r.deny()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        if (req != 9) { super.onActivityResult(req, res, data); return }
        // Taken and cleared before answering, so a repeated result cannot call the callback twice.
        val cb = fileCb ?: return; fileCb = null
        // A cancelled picker or empty result is reported as null, which the page sees as no
        // selection.
        if (res != RESULT_OK || data == null) { cb.onReceiveValue(null); return }
        val uris = ArrayList<Uri>()
        // A multi-select returns its picks in clipData, e.g. three files give three URIs. A single
        // pick may only set data, which is used when clipData gave nothing.
        data.clipData?.let { cd -> for (i in 0 until cd.itemCount) uris.add(cd.getItemAt(i).uri) }
        if (uris.isEmpty()) data.data?.let(uris::add)
        cb.onReceiveValue(uris.toTypedArray())
    }

    // Do not pause the WebView, so the page keeps running in the background.
    override fun onPause() { super.onPause() }

    /**
     * evaluateJavascript hands back the JSON form of the result, so only a boolean true counts as
     * handled. Otherwise the task goes to the back instead of finishing, so streams keep running.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Let the page handle Back; only leave the app if the page says
        // there's nothing to handle.
        web.evaluateJavascript("window.onBack && window.onBack()") { handled ->
            if (handled != "true") moveTaskToBack(true)
        }
    }

    // Stop the service when the app closes and nothing is live.
    override fun onDestroy() {
        // Same test as syncService, so a live stream keeps the service past the activity.
        if (Streamer.state == "off" && !LiveVideo.live)
            stopService(Intent(this, MicService::class.java))
        super.onDestroy()
    }

    /** Run a snippet in the page on the main thread; returns whether it was posted. */
    private fun js(code: String): Boolean = main.post { web.evaluateJavascript(code, null) }

    /** Keep the foreground notification aligned with whatever is live (radio
     *  and/or video), and stop the service when nothing is. */
    private fun syncService(name: String = "") {
        if (Streamer.state == "off" && !LiveVideo.live)
            stopService(Intent(this, MicService::class.java))
        else {
            // With radio on and video live, a name of "Studio" gives "Studio — live on radio +
            // video".
            val what = listOfNotNull(
                if (Streamer.state != "off") "radio" else null,
                if (LiveVideo.live) "video" else null).joinToString(" + ")
            startForegroundService(Intent(this, MicService::class.java)
                .putExtra("text", (if (name.isNotEmpty()) "$name — " else "") + "live on $what")
                .putExtra("video", LiveVideo.live))
        }
    }

    /** Show/hide the native camera preview; the page hears about a failed open. */
    private fun showVideo(on: Boolean, rate: Int, q: String) {
        if (on) {
            // An empty string means the camera opened. The surface and flags change only after
            // that.
            val err = LiveVideo.open(this, rate, q)
            // quote turns the message into a JavaScript string literal, so quotes in it cannot
            // break the snippet.
            if (err.isNotEmpty()) { js("window.videoOpened(${org.json.JSONObject.quote(err)})"); return }
            videoOn = true
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            // A transparent page lets the SurfaceView drawn beneath it show through. The page
            // colour is put back when video closes.
            web.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            surface.visibility = android.view.View.VISIBLE
            LiveVideo.preview(surface)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            js("window.videoOpened('')")
        } else {
            videoOn = false
            LiveVideo.close()
            surface.visibility = android.view.View.GONE
            web.setBackgroundColor(android.graphics.Color.parseColor("#FFF7EE"))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // The radio keeps the screen on through the page while it runs.
            if (Streamer.state == "off") window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Clearing the brightness override undoes dim(true).
            window.attributes = window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
        }
    }

    inner class Bridge {

        @JavascriptInterface
        fun version(): String =
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"

        /** A stable per-device id: a hex MD5 hash of the Android ID. */
        @JavascriptInterface
        fun deviceId(): String {
            val raw = android.provider.Settings.Secure.getString(
                contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "unknown"
            val md = java.security.MessageDigest.getInstance("MD5")
            // The salted input is hashed to 16 bytes, printed as 32 lowercase hex characters. With
            // no Android ID, every such device hashes "unknown" and gets the same id.
            return md.digest("app-mic:$raw".toByteArray()).joinToString("") { "%02x".format(it) }
        }

        /** Manufacturer and model, capped at 40 characters. */
        @JavascriptInterface
        fun deviceName(): String {
            val m = android.os.Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            // The cap applies to the joined string, so a long model name is cut mid-word.
            return "$m ${android.os.Build.MODEL}".take(40)
        }

        /** Cache the licence expiry and label. */
        @JavascriptInterface
        fun setLicense(until: Long, label: String) {
            getSharedPreferences("lic", MODE_PRIVATE).edit().putLong("until", until).putString("label", label).apply()
        }

        /** Cache the video code, RTMP server and key, name and watch link. */
        @JavascriptInterface
        fun setVideo(json: String) {
            // optString stores "" for any missing key.
            val o = org.json.JSONObject(json)
            getSharedPreferences("video", MODE_PRIVATE).edit()
                .putString("code", o.optString("code"))
                .putString("server", o.optString("rtmp_server"))
                .putString("key", o.optString("rtmp_key"))
                .putString("name", o.optString("name"))
                .putString("watch", o.optString("watch")).apply()
        }

        /** Start the native stream engine. Returns "" or an error string. */
        @JavascriptInterface
        fun startStream(cfgJson: String): String {
            return try {
                val cfg = Streamer.cfgFrom(org.json.JSONObject(cfgJson))
                // The config is checked before Streamer.start, so a missing host or password
                // starts nothing.
                if (cfg.host.isEmpty() || cfg.password.isEmpty())
                    return "Type the server address and password in Settings first."
                Streamer.start(cfg)
                main.post { syncService(cfg.name) }
                ""
            } catch (t: Exception) {
                t.message ?: "Could not start"
            }
        }

        /** Stop the engine. */
        @JavascriptInterface
        fun stopStream() { Streamer.stop(); main.post { syncService() } }

        // ===== LIVE VIDEO (camera -> the user's own stream) ===========

        /** Open the camera preview at a quality, asking for the camera
         *  permission first if needed. */
        @JavascriptInterface
        fun videoOpen(rate: Int, q: String): Boolean {
            // Bridge calls arrive off the main thread, so UI and permission work is posted. The
            // return value only says the post was queued, and the real outcome reaches the page
            // through window.videoOpened.
            return main.post {
                if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    showVideo(true, rate, q)
                else {
                    // Keeps this rate and quality so the code 11 result can finish the open.
                    pendingVideo = { showVideo(true, rate, q) }
                    requestPermissions(arrayOf(android.Manifest.permission.CAMERA), 11)
                }
            }
        }

        /** Close the preview and release the camera. */
        @JavascriptInterface
        fun videoClose(): Boolean = main.post { showVideo(false, 0, "") }

        /** Start the video RTMP push to the given URL. Returns "" or an error string. */
        @JavascriptInterface
        fun videoStart(url: String, name: String): String {
            // Only RTMP schemes are passed to the engine.
            if (!url.startsWith("rtmp://") && !url.startsWith("rtmps://"))
                return "The server must start with rtmp:// or rtmps://"
            LiveVideo.start(url)
            main.post { syncService(name) }
            return ""
        }

        /** Stop the video push; the preview is closed separately. */
        @JavascriptInterface
        fun videoStop() { LiveVideo.stop(); main.post { syncService() } }

        /** Flip to the other camera. */
        @JavascriptInterface
        fun videoFlip() { LiveVideo.flip() }

        /** Change the video quality; returns the engine's answer. */
        @JavascriptInterface
        fun videoQuality(q: String): String = LiveVideo.setQuality(q, surface)

        /** Video status JSON for the panel. */
        @JavascriptInterface
        fun videoStatus(): String = LiveVideo.status().toString()

        /** A base64 PCM chunk from the page, handed to the video engine. */
        @JavascriptInterface
        fun videoPcm(b64: String) {
            // A chunk that fails to decode or push is dropped.
            try { LiveVideo.pcm(Base64.decode(b64, Base64.DEFAULT)) } catch (_: Exception) {}
        }

        /** Blackout = near-zero screen brightness. */
        @JavascriptInterface
        fun dim(on: Boolean): Boolean = main.post {
            window.attributes = window.attributes.apply {
                // 0.01 of full brightness, and off clears the override.
                screenBrightness = if (on) 0.01f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
        }

        /** Hand the engine one base64 PCM chunk from the page. */
        @JavascriptInterface
        fun send(b64: String) = Streamer.push(b64)

        /** Stream status JSON for the page. */
        @JavascriptInterface
        fun status(): String = Streamer.status().toString()

        @JavascriptInterface
        fun keepScreenOn(on: Boolean): Boolean = main.post {
            if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        /** Request to the backend through HttpURLConnection (POST when a body
         *  is given, else GET). The page resolves via window.nativeDone(id, body). */
        @JavascriptInterface
        fun post(id: Int, path: String, body: String) {
            Thread {
                var out: String
                try {
                    // Only our own endpoints.
                    if (!(path.startsWith("/call/") || path.startsWith("/assets/")
                          || path == "/lic/stream.php"
                          || path == "/lic/api.php" || path == "/lic/tv.php"))
                        throw IllegalArgumentException("bad path")
                    // The system property mic.server points the app at another backend.
                    val server = System.getProperty("mic.server", "https://mic-server.example")
                    val c = (java.net.URL("$server$path").openConnection()
                        as HttpURLConnection).apply {
                            connectTimeout = 8000; readTimeout = 10000
                            setRequestProperty("User-Agent", "MicApp/${version()}")
                        }
                    // An empty body leaves the default GET.
                    if (body.isNotEmpty()) {
                        c.requestMethod = "POST"; c.doOutput = true
                        c.setRequestProperty("Content-Type", "application/json")
                        c.outputStream.use { it.write(body.toByteArray()) }
                    }
                    // For status 400 and up, the error body is read so the page sees the server's
                    // reply. A missing stream gives a fixed JSON failure.
                    out = (if (c.responseCode >= 400) c.errorStream else c.inputStream)
                        ?.bufferedReader()?.use { it.readText() } ?: "{\"ok\":false,\"error\":\"No answer\"}"
                } catch (t: Exception) {
                    // Every failure, including a rejected path, reaches the page as the same
                    // connection message.
                    out = org.json.JSONObject().put("ok", false)
                        .put("error", "No internet connection to mic-server.example").toString()
                }
                // The raw reply goes back as a quoted string under the caller's id, which the page
                // uses to match the request.
                js("window.nativeDone($id, ${org.json.JSONObject.quote(out)})")
            }.start()
        }

        /** Native share sheet for plain text. */
        @JavascriptInterface
        fun share(text: String): Boolean = main.post {
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share"))
        }

        /** Open an https page in the device browser. */
        @JavascriptInterface
        fun open(url: String): Boolean = main.post {
            // Any other scheme is ignored.
            if (url.startsWith("https://"))
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
