/*
 * Covers MainActivity's work for the page: serving the bundled page, asking for permissions and
 * granting the page's mic requests. It also covers the file picker, links, sharing, the back key,
 * brightness and keep-screen-on, device identity, the licence and video caches, and MicService's
 * notification. Each test builds a fresh Host. It then uses Robolectric shadows to check what the
 * activity started, asked for or evaluated in the WebView.
 */
package com.welvebex.mic

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.WebChromeClient.FileChooserParams
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val page = "https://appassets.androidplatform.net/assets/www/index.html"

    @Test fun startServesThePageAndAsksForTheMic() {
        val h = Host()
        // The page is loaded from a local asset url and served by the WebViewClient's own
        // shouldInterceptRequest.
        assertEquals(page, shadowOf(h.web).lastLoadedUrl)
        val served = h.web.webViewClient.shouldInterceptRequest(h.web, h.request(page))!!
        assertEquals("text/html", served.mimeType)
        assertTrue(served.data.bufferedReader().readText().contains("Native.startStream"))
        // Startup asks once, with request code 5, for both the mic and notifications.
        val asked = shadowOf(h.act).lastRequestedPermission
        assertEquals(5, asked.requestCode)
        assertArrayEquals(arrayOf(RECORD_AUDIO, POST_NOTIFICATIONS), asked.requestedPermissions)
    }

    /**
     * A page request for both the mic and the camera that records what the activity grants or
     * whether it denies.
     */
    private class MicRequest : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://appassets.androidplatform.net/")
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test fun pageMicRequestGetsAudioOnlyAskingFirstWhenMissing() {
        val h = Host()
        shadowOf(h.act.application).grantPermissions(RECORD_AUDIO)
        val r = MicRequest()
        h.web.webChromeClient!!.onPermissionRequest(r); h.idle()
        // With the mic already allowed, the request is granted at once, but only for audio, not
        // for the camera it also asked for.
        assertArrayEquals(arrayOf(RESOURCE_AUDIO_CAPTURE), r.granted)

        // Missing: asked for first (code 7), and granted once the user allows it.
        shadowOf(h.act.application).denyPermissions(RECORD_AUDIO)
        val asked = MicRequest()
        h.answerPermissions()      // the startup dialog
        h.web.webChromeClient!!.onPermissionRequest(asked); h.idle()
        // With the permission missing, the page's request waits ungranted until the dialog opened
        // with code 7 is answered.
        assertEquals(7, shadowOf(h.act).lastRequestedPermission.requestCode)
        assertNull(asked.granted)
        shadowOf(h.act.application).grantPermissions(RECORD_AUDIO)
        h.answerPermissions()
        assertArrayEquals(arrayOf(RESOURCE_AUDIO_CAPTURE), asked.granted)

        // Refused in the dialog: the page's request is denied.
        shadowOf(h.act.application).denyPermissions(RECORD_AUDIO)
        val refused = MicRequest()
        h.web.webChromeClient!!.onPermissionRequest(refused); h.idle()
        // Answering while the permission is still denied makes the activity deny the page.
        h.answerPermissions()
        assertTrue(refused.denied)
    }

    private val params = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("audio/*", "video/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    @Test fun filePickerGivesSeveralFilesAndNoneOnCancel() {
        val h = Host()
        // Starts as an empty array, so a null after the cancel shows the callback ran with null.
        var picked: Array<Uri>? = arrayOf()
        h.web.webChromeClient!!.onShowFileChooser(h.web, { picked = it }, params)
        val pick = shadowOf(h.act).nextStartedActivityForResult
        // The picker opens documents of the page's accept types and lets the user choose several
        // at once.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        assertArrayEquals(arrayOf("audio/*", "video/*"), pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val a = Uri.parse("content://docs/a.mp3"); val b = Uri.parse("content://docs/b.mp4")
        // Several picks arrive as ClipData items, one Uri each, and reach the page in the same
        // order.
        val clip = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        shadowOf(h.act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(arrayOf(a, b), picked)

        h.web.webChromeClient!!.onShowFileChooser(h.web, { picked = it }, params)
        val again = shadowOf(h.act).nextStartedActivityForResult
        shadowOf(h.act).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test fun linksOpenTheBrowserAndShareOpensTheSheet() {
        val h = Host()
        shadowOf(h.act).clearNextStartedActivities()
        // The page's own url stays in the WebView; any other link returns true and is handed to an
        // outside app.
        assertFalse(h.web.webViewClient.shouldOverrideUrlLoading(h.web, h.request(page)))
        assertTrue(h.web.webViewClient.shouldOverrideUrlLoading(h.web, h.request("https://example.org/x")))
        assertEquals("https://example.org/x", shadowOf(h.act).nextStartedActivity.dataString)

        // An http url passed to open() starts nothing; only https opens a viewer.
        h.native.open("http://example.org/plain"); h.idle()
        assertNull(shadowOf(h.act).nextStartedActivity)
        h.native.open("https://example.org/watch"); h.idle()
        val view = shadowOf(h.act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/watch", view.action to view.dataString)

        // Share wraps the text in a send intent inside a chooser.
        h.native.share("Watch me live"); h.idle()
        val sheet = shadowOf(h.act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sheet.action)
        @Suppress("DEPRECATION")
        val send = sheet.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Watch me live", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun backIsHandedToThePage() {
        val h = Host()
        @Suppress("DEPRECATION") h.act.onBackPressed()
        // Back isn't handled natively; the page only gets it if it defines window.onBack.
        assertEquals("window.onBack && window.onBack()", shadowOf(h.web).lastEvaluatedJavascript)
    }

    @Test fun dimAndKeepScreenOn() {
        val h = Host()
        h.native.dim(true); h.idle()
        // 0.01 dims the screen nearly to black, and -1 hands brightness back to the system
        // setting.
        assertEquals(0.01f, h.act.window.attributes.screenBrightness)
        h.native.dim(false); h.idle()
        assertEquals(-1f, h.act.window.attributes.screenBrightness)
        h.native.keepScreenOn(true); h.idle()
        // Keep-screen-on is a window flag that the bridge sets and clears.
        assertTrue(h.act.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        h.native.keepScreenOn(false); h.idle()
        assertEquals(0, h.act.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
    }

    @Test fun deviceVersionIdAndName() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        ShadowBuild.setManufacturer("acme")
        ShadowBuild.setModel("Phone With A Very Long Model Name Indeed")
        val n = Host().native
        assertEquals("1.0", n.version())
        // The device id is the lowercase hex MD5 of a fixed prefix plus ANDROID_ID, with two
        // digits per byte.
        val md5 = java.security.MessageDigest.getInstance("MD5").digest("app-mic:a1b2".toByteArray())
        assertEquals(md5.joinToString("") { "%02x".format(it) }, n.deviceId())
        // The name joins the manufacturer, first letter capitalised, with the model and is cut to
        // 40 characters, which is where the expected string ends.
        assertEquals("Acme Phone With A Very Long Model Name I", n.deviceName())
    }

    @Test fun licenceAndVideoAreCached() {
        val n = Host().native
        // The licence end time and label go to the lic preferences under until and label.
        n.setLicense(1893456000L, "Pro until 2030")
        val lic = app.getSharedPreferences("lic", Context.MODE_PRIVATE)
        assertEquals(1893456000L to "Pro until 2030", lic.getLong("until", 0) to lic.getString("label", null))
        n.setVideo("""{"code":"TV1","rtmp_server":"rtmp://h/live","rtmp_key":"k","name":"Studio"}""")
        val v = app.getSharedPreferences("video", Context.MODE_PRIVATE)
        // The video JSON's rtmp_server and rtmp_key are stored as server and key, and a missing
        // watch field is stored as an empty string.
        assertEquals(listOf("TV1", "rtmp://h/live", "k", "Studio", ""),
            listOf("code", "server", "key", "name", "watch").map { v.getString(it, null) })
    }

    @Test fun serviceNotificationShowsItsText() {
        val text = "Studio — live on radio + video"
        val s = Robolectric.buildService(MicService::class.java,
            Intent().putExtra("text", text).putExtra("video", true)).create().startCommand(0, 1).get()
        val n = shadowOf(s).lastForegroundNotification
        // The notification's text comes from the start intent and its small icon from the app's
        // resources.
        assertEquals(text, n.extras.getString("android.text"))
        assertEquals(R.drawable.ic_stat_mic, n.smallIcon.resId)
    }
}
