/*
 * Runs the app once for a person to watch, with no assertions, waiting until a BranchSDK message
 * contains Init so that Branch has started before the URL is printed.
 */
package ai.app.nursemagic

import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The start (README): launches MainActivity on the host and prints the app's log and the loaded URL. */
class Launcher : AppHost() {

    @Test
    fun start() {
        ShadowLog.stream = System.out
        launch()
        idleUntil { logged("BranchSDK", "Init") }
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
    }
}
