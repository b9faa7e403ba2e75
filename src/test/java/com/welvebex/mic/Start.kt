/*
 * Opens the app as a user would and prints what it loaded and served, with the page title. It also
 * prints the permissions asked for at startup and the reply to the licence request the page sends
 * on load. It asserts nothing.
 */
package com.welvebex.mic

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, not part of the test run: the app opened as a user opens it, and what it shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val h = Host()
        val url = shadowOf(h.web).lastLoadedUrl
        val page = h.web.webViewClient.shouldInterceptRequest(h.web, h.request(url))
        val html = page?.data?.bufferedReader()?.readText().orEmpty()
        println("Loaded: $url")
        println("Served: ${page?.mimeType}, ${html.length} chars, title " + Regex("<title>(.*)</title>").find(html)?.groupValues?.get(1))
        println("Asked for: " + shadowOf(h.act).lastRequestedPermission.requestedPermissions.joinToString())
        // The page's first request, the licence, as it sends it on load.
        h.native.post(1, "/lic/api.php", JSONObject().put("device", h.native.deviceId())
            .put("name", h.native.deviceName()).put("version", h.native.version()).toString())
        // Waits up to 20 s for the licence reply to reach the page.
        until(20000) { h.lastJs()?.startsWith("window.nativeDone(1,") == true }
        println("Licence: " + h.lastJs())
    }
}
