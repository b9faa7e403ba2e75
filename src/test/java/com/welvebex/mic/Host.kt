/*
 * Drives MainActivity under Robolectric the way the page and the user would. It reaches the
 * activity's views by their position in the layout, calls the page's JavaScript bridge directly
 * and answers permission dialogs. Bridge calls post their work to the main looper, so idle() or
 * lastJs() has to run before their effects can be checked.
 */
package com.welvebex.mic

import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The app as a user starts it: MainActivity created and resumed, with its page's side. */
class Host {
    val act: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The layout's root holds the SurfaceView at index 0 and the WebView at index 1; the getters
     * below depend on that order.
     */
    private val root get() = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val surface get() = root.getChildAt(0) as SurfaceView
    val web get() = root.getChildAt(1) as WebView
    val native get() = shadowOf(web).getJavascriptInterface("Native") as MainActivity.Bridge

    /** Runs what the bridge posted to the main thread. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The user answers the oldest open permission dialog, with what the app's permissions now are. */
    fun answerPermissions() {
        // Each call consumes the oldest pending request, so a test answers the startup dialog
        // before answering a later one.
        val asked = shadowOf(act).nextStartedActivityForResult.intent
        val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // The results come from the current grants, so a test grants or denies the permission
        // before answering.
        shadowOf(act).receiveResult(asked, android.app.Activity.RESULT_OK, android.content.Intent(asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                names.map { act.checkSelfPermission(it) }.toIntArray()))
    }

    /** The last snippet the app ran in the page. */
    fun lastJs(): String? { idle(); return shadowOf(web).lastEvaluatedJavascript }

    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}

/** Waits up to ms for cond, which may idle the main thread. */
fun until(ms: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        // Polls every 50 ms; cond is checked at least once, and running out of time throws
        // IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}
