/*
 * Checks what MainActivity sets up on start and how its WebView clients behave. On start it covers
 * the home URL, JavaScript and DOM storage, the bridge, the hidden action bar, and the
 * notification permission asked before camera and microphone. It also covers the FCM token and
 * topic and the in-app messaging installation log. After start it covers URL routing, media
 * permissions by origin, and file chooser results. The clients are taken from the WebView's shadow
 * and called directly. Small local WebResourceRequest, PermissionRequest and FileChooserParams
 * classes play the browser's part, so each answer can be read back.
 */
package ai.app.nursemagic

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest

import com.google.firebase.messaging.FirebaseMessaging

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppHost() {

    @Test
    fun startLoadsHomePageWithBridgeAndPush() {
        launch()
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"))
        assertFalse(activity.supportActionBar!!.isShowing)
        // Robolectric records a permission request as an activity started for result, with the
        // asked names under PERMISSION_NAMES.
        val notificationAsked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf(POST_NOTIFICATIONS), notificationAsked.intent.getStringArrayExtra(PERMISSION_NAMES)!!.toList())
        // The camera and microphone request is expected only after the notification result is
        // delivered, so this result must come before the next request is read.
        shadowOf(activity).receiveResult(notificationAsked.intent, Activity.RESULT_OK,
            Intent().putExtra(PERMISSION_NAMES, arrayOf(POST_NOTIFICATIONS)).putExtra(PERMISSION_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        val webViewAsked = shadowOf(activity).nextStartedActivityForResult.intent.getStringArrayExtra(PERMISSION_NAMES)!!
        assertTrue(RECORD_AUDIO in webViewAsked && CAMERA in webViewAsked)
        assertTrue(logged("FCM", "Token retrieved"))
        assertTrue("allUsers" in FirebaseMessaging.getInstance().topics)
        assertTrue(logged("FIAM.Headless", "Installation ID: "))
    }

    @Test
    fun appLinksAndOutsidePagesOpenAsIntentsOwnPagesStayInWebView() {
        launch()
        val client = shadowOf(webView).webViewClient
        // A custom scheme is expected to go to the system as an ACTION_VIEW intent; returning true
        // keeps the WebView from loading it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("nursemagic://shifts/12")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("nursemagic://shifts/12", started.dataString)

        // A URL on the app's own host stays in the WebView: the client returns false and no
        // ACTION_VIEW intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.appserver.example/profile")))
        assertNotEquals(Intent.ACTION_VIEW, shadowOf(activity).peekNextStartedActivity().action)

        // A host that merely begins with the app's host must count as outside, which checks that
        // the whole host is compared.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://app.appserver.example.other.net/")))
        assertEquals("https://app.appserver.example.other.net/", shadowOf(activity).nextStartedActivity.dataString)

        // Each finished page is expected to receive the script that defines
        // window.onSubscriptionResult.
        client.onPageFinished(webView, "https://app.appserver.example/profile")
        assertTrue(page.scripts.last().contains("window.onSubscriptionResult = function"))
    }

    @Test
    fun cameraAndMicrophoneOnlyForTheAppsOrigin() {
        launch()
        val chrome = shadowOf(webView).webChromeClient
        val own = MediaRequest("https://app.appserver.example")
        val other = MediaRequest("https://other.example")
        chrome.onPermissionRequest(own)
        chrome.onPermissionRequest(other)
        // The app's own origin gets exactly the resources it asked for; the other origin is denied
        // and granted nothing.
        assertArrayEquals(own.resources, own.granted)
        assertTrue(other.denied)
        assertNull(other.granted)
    }

    @Test
    fun fileChooserResultGoesBackToPage() {
        launch()
        val chrome = shadowOf(webView).webChromeClient
        val one = Uri.parse("content://files/1")
        val two = Uri.parse("content://files/2")
        // Several picks arrive as ClipData, while a single pick arrives as the intent's data.
        val several = Intent().apply {
            clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) }
        }

        // One file from data, two from ClipData, and a cancel that gives null.
        assertArrayEquals(arrayOf(one), choose(chrome, Activity.RESULT_OK, Intent().setData(one)))
        assertArrayEquals(arrayOf(one, two), choose(chrome, Activity.RESULT_OK, several))
        assertNull(choose(chrome, Activity.RESULT_CANCELED, null))
    }

    private fun choose(chrome: WebChromeClient, resultCode: Int, data: Intent?): Array<Uri>? {
        // The array starts empty rather than null, so a null result proves the callback ran with
        // null.
        var chosen: Array<Uri>? = arrayOf()
        // Returning true tells the WebView that the app will answer the callback; the chooser then
        // waits as the next activity started for result.
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { chosen = it }, FilePicker()))
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        return chosen
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Records grant and deny instead of passing them to a browser; both camera and microphone are
     * always requested.
     */
    private class MediaRequest(private val from: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /**
     * Asks for multiple files of any type; createIntent gives a GET_CONTENT intent for any type.
     */
    private class FilePicker : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    companion object {
        /**
         * Extra keys of the platform's request-permissions intent, holding the asked names and
         * their grant results.
         */
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
