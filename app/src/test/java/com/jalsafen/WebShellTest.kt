/*
 * Robolectric tests of the web shell around the page: launch through the splash screen and the
 * start-up countdown mask, load and SSL errors, and the back key deferring to the page. They also
 * cover secondary WebActivity screens and clearing cookies and quitting. Most tests start
 * MainActivity with start and act on its WebView client or its page bridge.
 */
package com.jalsafen

import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.Process
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.jalsafen.app.BMQJApp
import com.jalsafen.ui.MainActivity
import com.jalsafen.ui.SplashActivity
import com.jalsafen.ui.WebActivity
import io.reactivex.plugins.RxJavaPlugins
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSslErrorHandler

@RunWith(RobolectricTestRunner::class)
class WebShellTest {

    @After
    fun resetRx() = RxJavaPlugins.reset()

    @Test
    fun launcherStartsMainScreenWhoseMaskGoesAfterCountdown() {
        val context = RuntimeEnvironment.getApplication()
        // The application object Robolectric created is the one BMQJApp.instance holds.
        assertSame(context, BMQJApp.instance)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The clock is installed before any activity is built, so the countdown ticks only when
        // the test advances it.
        val clock = testClock()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertEquals(R.drawable.logo_hxm, shadowOf(splash.findViewById<ImageView>(R.id.iv_logo).drawable).createdFromResId)
        // The splash shows its logo and finishes at once, with MainActivity as the next started
        // activity.
        assertTrue(splash.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        assertEquals("https://app.webshop.example", main.web().lastLoadedUrl)
        // MainActivity starts with its window full screen.
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        val counter = main.findViewById<TextView>(R.id.tv_counter)
        // Each one-second tick, with the looper idled, shows the next label, from 3s down to 0s.
        for (label in listOf("3s", "2s", "1s", "0s")) {
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            idle()
            assertEquals(label, counter.text.toString())
        }
        // Hiding the mask waits on main-looper time, not the Rx clock, so the looper is run two
        // seconds ahead, and full screen is then cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, main.findViewById<View>(R.id.fl_mask).visibility)
        assertEquals(0, main.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        println("Main screen: page ${main.web().lastLoadedUrl}, bridge BMQJAndroid ${main.page().javaClass.simpleName}, counter ${counter.text}, mask gone")
    }

    @Test
    fun loadErrorShowsErrorViewUntilTapReloads() {
        val main = start(MainActivity::class.java)
        val client = main.web().webViewClient
        val error = main.findViewById<View>(R.id.ll_error)
        val container = main.findViewById<View>(R.id.fl_container)
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the error view replaces the page, and the WebView
        // is blanked with about:blank.
        client.onReceivedError(main.html5WebView, -2, "offline", "https://app.webshop.example")
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(View.GONE, container.visibility)
        assertEquals("about:blank", main.web().lastLoadedUrl)
        // Starting the blank page must not hide the error view again.
        client.onPageStarted(main.html5WebView, "about:blank", null)
        assertEquals(View.VISIBLE, error.visibility)

        // A tap on the error view reloads the home page, and the start of that page restores the
        // container.
        error.performClick()
        assertEquals("https://app.webshop.example", main.web().lastLoadedUrl)
        client.onPageStarted(main.html5WebView, "https://app.webshop.example", null)
        assertEquals(View.GONE, error.visibility)
        assertEquals(View.VISIBLE, container.visibility)

        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        val certificate = SslCertificate("app.webshop.example", "nobody", "2020-01-01", "2021-01-01")
        // An expired certificate must lead to a cancelled handler, not a proceed.
        client.onReceivedSslError(main.html5WebView, handler, SslError(SslError.SSL_EXPIRED, certificate, "https://app.webshop.example"))
        assertTrue((Shadow.extract(handler) as ShadowSslErrorHandler).wasCancelCalled())
    }

    @Test
    fun backFinishesOnlyWhenPageSaysTrue() {
        val main = start(MainActivity::class.java)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // Keys other than back are not consumed.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        // Back asks the page through canGoBack() and waits for the evaluated value.
        assertEquals("javascript:canGoBack()", main.lastScript())
        main.web().lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertFalse(main.isFinishing)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        // Only the string true from the page finishes the activity, while false leaves it open.
        main.web().lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertTrue(main.isFinishing)
    }

    @Test
    fun openAViewShowsUrlWithoutCountdownAndCloseAViewFinishes() {
        val main = start(MainActivity::class.java)
        main.page().openAView("https://app.webshop.example/item/7")
        idle()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        // WebActivity runs through start, whose type bound shows it is a MainActivity subclass; it
        // loads the passed URL and has no mask view.
        val web = start(WebActivity::class.java, intent)
        assertEquals("https://app.webshop.example/item/7", web.web().lastLoadedUrl)
        assertNull(web.findViewById(R.id.fl_mask))
        // closeAView on its bridge finishes that screen.
        web.page().closeAView()
        assertTrue(web.isFinishing)
    }

    @Test
    fun clearCacheRemovesCookiesAndCloseTheAppKillsProcess() {
        val main = start(MainActivity::class.java)
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://app.webshop.example", "session=1")
        main.page().clearCache()
        // clearCache removes the cookies set for the site.
        assertNull(cookies.getCookie("https://app.webshop.example"))
        main.page().closeTheApp()
        // closeTheApp kills this app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
