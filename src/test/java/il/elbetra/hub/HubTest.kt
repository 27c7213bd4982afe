/*
 * Checks the Hub activity under Robolectric, one test per behaviour, each started through launch()
 * as Android starts a launcher activity. The SharedPreferences file "Hub" and its "forum" key
 * carry the selected site between launches in the same test, so writing it before launch() picks
 * the opening site. Page loads, failures and progress are simulated by calling the WebViewClient
 * and WebChromeClient callbacks that Hub installed on each page. Delayed work such as the partner
 * preload only runs when idle() advances the main looper clock.
 */
package il.elbetra.hub

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.view.InsetsSource
import android.view.InsetsState
import android.view.View
import android.view.WindowInsets
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/*
 * One test a job of Hub, started from its launcher intent as Android starts it, then its rules.
 * The WebView's own client callbacks stand in for pages that load, fail or report progress.
 */
@RunWith(RobolectricTestRunner::class)
class HubTest {
    /**
     * Same preferences file Hub reads; commit() writes synchronously, so a launch straight after
     * sees the value.
     */
    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("Hub", Context.MODE_PRIVATE)
    /**
     * Stores the site index before creating the activity, because the value is only read at
     * startup.
     */
    fun startOn(site: Int): Hub { prefs().edit().putInt("forum", site).commit(); return launch().get() }
    /**
     * Reads the client Hub set on a page; the page at index i must already exist, and the default
     * is the selected page.
     */
    fun client(hub: Hub, i: Int = hub.selected): WebViewClient = shadowOf(hub.pages[i]).webViewClient
    /**
     * The main flag separates main-frame loads from subresources, which Hub handles differently on
     * failure.
     */
    fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url); override fun isForMainFrame() = main; override fun isRedirect() = false
        override fun hasGesture() = false; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
    }
    /**
     * The description is empty, so the expected messages come from the error code alone.
     */
    fun error(code: Int) = object : WebResourceError() { override fun getErrorCode() = code; override fun getDescription() = "" }
    /**
     * Finds the refresh button by position: the third child of the header LinearLayout at index 0
     * of root. Reordering the header breaks this lookup.
     */
    fun refresh(hub: Hub) = (hub.root.getChildAt(0) as LinearLayout).getChildAt(2) as ImageButton
    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE read as hidden.
     */
    fun shown(v: View) = v.visibility == View.VISIBLE
    /**
     * The repeat count lets key tests tell a single press from a held key.
     */
    fun key(code: Int, repeat: Int = 0) = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat)

    /**
     * With nothing stored the first site opens, and out-of-range stored values are clamped into
     * 0..8.
     */
    @Test fun startOpensRememberedSiteAndClampsStoredValue() {
        val hub = launch().get()
        assertEquals(0, hub.selected); assertEquals("בינה טופ", hub.title.text)
        assertEquals(hub.resource("logo0"), shadowOf(hub.emblem.drawable).createdFromResId); assertTrue(hub.resource("logo0") != 0)
        // The rail holds nine buttons, and their content descriptions follow names in order.
        assertEquals(9, hub.row.childCount); assertEquals(hub.names, hub.buttons.map { it.contentDescription })
        assertEquals("https://bina.top/", shadowOf(hub.pages[0]).lastLoadedUrl); assertTrue(shown(hub.pages[0]!!)); assertFalse(shown(hub.errorPanel))
        // 12 is past the nine sites, so it clamps to the last index, 8.
        val last = startOn(12); assertEquals(8, last.selected); assertEquals("https://tecnoklik.duckdns.org/", shadowOf(last.pages[8]).lastLoadedUrl)
        // -1 clamps to 0.
        assertEquals(0, startOn(-1).selected)
    }

    /**
     * Switching hides the old WebView but keeps the same instance, so its state survives switching
     * back.
     */
    @Test fun railTapSwitchesSiteAndPersists() {
        val hub = launch().get(); val first = hub.pages[0]!!
        hub.buttons[3].performClick()
        assertEquals(3, hub.selected); assertEquals("מעצבים טופ", hub.title.text); assertFalse(shown(first)); assertSame(first, hub.pages[0])
        assertTrue(shown(hub.pages[3]!!)); assertEquals("https://meatsvim.top/", shadowOf(hub.pages[3]).lastLoadedUrl)
        assertTrue(shown(hub.dots[3])); assertFalse(shown(hub.dots[0])); assertTrue(hub.buttons[3].isSelected)
        // A round trip 3 → 0 → 3 reuses both existing pages instead of building new ones.
        val page3 = hub.pages[3]; hub.buttons[0].performClick(); hub.buttons[3].performClick(); assertSame(page3, hub.pages[3]); assertSame(first, hub.pages[0])
        assertEquals(3, launch().get().selected)
        // Tapping the site that is already selected writes nothing, so "forum" stays absent after
        // the clear.
        prefs().edit().clear().commit(); hub.buttons[3].performClick(); assertFalse(prefs().contains("forum"))
    }

    /**
     * The partner preload is delayed. At 2400 ms page 1 does not exist yet, and by 2600 ms it has
     * loaded while hidden.
     */
    @Test fun partnerPreloadsOnlyForFirstTwoSites() {
        val hub = launch().get(); idle(2400); assertNull(hub.pages[1]); idle(200)
        assertEquals("https://ogenplay.com/", shadowOf(hub.pages[1]).lastLoadedUrl); assertFalse(shown(hub.pages[1]!!))
        // The pairing runs both ways: starting on site 1 preloads site 0.
        val one = startOn(1); idle(2600); assertNotNull(one.pages[0]); assertFalse(shown(one.pages[0]!!))
        // Site 4 has no partner, so only its own page exists.
        val four = startOn(4); client(four).onPageCommitVisible(four.pages[4]!!, "https://forum.benakel.org/"); idle(2600); assertEquals(1, four.pages.count { it != null })
        // Once the first page is committed visible, the partner loads at once without waiting for
        // the timer.
        val zero = startOn(0); client(zero).onPageCommitVisible(zero.pages[0]!!, "https://bina.top/"); assertNotNull(zero.pages[1])
        // Destroying the activity before the delay ends leaves the partner uncreated.
        val gone = launch(); gone.pause().stop().destroy(); idle(2600); assertNull(gone.get().pages[1])
    }

    /**
     * Returning false lets the WebView load https. Any other scheme, including http and intent,
     * returns true and is blocked.
     */
    @Test fun onlyHttpsNavigationGoesAhead() {
        val hub = launch().get(); val web = hub.pages[0]!!
        assertFalse(client(hub).shouldOverrideUrlLoading(web, request("https://bina.top/topic/1")))
        assertTrue(client(hub).shouldOverrideUrlLoading(web, request("http://bina.top/")))
        assertTrue(client(hub).shouldOverrideUrlLoading(web, request("intent://scan#Intent;end")))
    }

    /**
     * Each code maps to its own reason under a heading naming the site. Any other code, such as
     * ERROR_IO, gets a generic reason with the number appended.
     */
    @Test fun loadFailuresShowPanelWithReason() {
        val hub = launch().get(); val web = hub.pages[0]!!; val c = client(hub)
        mapOf(WebViewClient.ERROR_HOST_LOOKUP to "כתובת האתר לא נמצאה.", WebViewClient.ERROR_CONNECT to "לא ניתן להתחבר לשרת.", WebViewClient.ERROR_TIMEOUT to "האתר לא הגיב בזמן.", WebViewClient.ERROR_FAILED_SSL_HANDSHAKE to "אימות החיבור המאובטח נכשל.", WebViewClient.ERROR_IO to "שגיאת חיבור (${WebViewClient.ERROR_IO}).").forEach { (code, reason) ->
            c.onReceivedError(web, request("https://bina.top/"), error(code))
            assertTrue(shown(hub.errorPanel)); assertFalse(shown(web)); assertEquals("טעינת בינה טופ נכשלה\n$reason", hub.message.text.toString())
        }
        // A new page start clears the panel and shows the page again.
        c.onPageStarted(web, "https://bina.top/", null); assertFalse(shown(hub.errorPanel)); assertTrue(shown(web))
        // Subresource failures are ignored, so the panel stays hidden.
        c.onReceivedError(web, request("https://cdn.example/x.js", false), error(WebViewClient.ERROR_CONNECT)); assertFalse(shown(hub.errorPanel))
        // A main-frame HTTP error puts its status code, 503 here, into the message.
        c.onReceivedHttpError(web, request("https://bina.top/"), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null))
        assertEquals("טעינת בינה טופ נכשלה\nהשרת החזיר שגיאה 503.", hub.message.text.toString())
    }

    /**
     * Every SSL error is cancelled, but the panel appears only when the error URL is the page's
     * own address.
     */
    @Test fun sslErrorsAreCancelledAndShownOnlyForThePage() {
        val hub = launch().get(); val web = hub.pages[0]!!; var cancels = 0
        val handler = object : SslErrorHandler() { override fun cancel() { cancels++ } }
        client(hub).onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://ads.example/a.js"))
        assertEquals(1, cancels); assertFalse(shown(hub.errorPanel))
        client(hub).onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://bina.top/"))
        assertEquals(2, cancels); assertTrue(shown(hub.errorPanel)); assertTrue(hub.message.text.endsWith("לא ניתן לאמת את תעודת האבטחה של האתר."))
    }

    /**
     * Retry loads the URL that failed (topic/7), not the last committed one, and hides the panel.
     */
    @Test fun retryAndRefreshReloadTheFailedPage() {
        val hub = launch().get(); val web = hub.pages[0]!!
        client(hub).onReceivedError(web, request("https://bina.top/topic/7"), error(WebViewClient.ERROR_TIMEOUT))
        hub.retry.performClick(); assertFalse(shown(hub.errorPanel)); assertTrue(shown(web)); assertEquals("https://bina.top/topic/7", shadowOf(web).lastLoadedUrl)
        // Refresh on a healthy page calls reload(), the first of the counted invocations.
        client(hub).onPageStarted(web, "https://bina.top/topic/7", null); refresh(hub).performClick(); assertEquals(1, shadowOf(web).reloadInvocations)
        // With an error showing for an http URL, refresh still calls reload(), bringing the count
        // to 2, and clears the panel.
        client(hub).onReceivedError(web, request("http://bina.top/old"), error(WebViewClient.ERROR_CONNECT)); refresh(hub).performClick()
        assertEquals(2, shadowOf(web).reloadInvocations); assertFalse(shown(hub.errorPanel))
    }

    /**
     * idle(2600) creates page 1, so a background page exists to show its progress is ignored.
     */
    @Test fun progressBarShowsOnlyForSelectedPageMidLoad() {
        val hub = launch().get(); idle(2600); val chrome = shadowOf(hub.pages[0]).webChromeClient
        // Progress between 0 and 100 shows the bar and sets its value, here 40.
        chrome.onProgressChanged(hub.pages[0]!!, 40); assertTrue(shown(hub.progress)); assertEquals(40, hub.progress.progress)
        // Both ends, 0 and 100, hide the bar.
        listOf(0, 100).forEach { chrome.onProgressChanged(hub.pages[0]!!, it); assertFalse(shown(hub.progress)) }
        shadowOf(hub.pages[1]).webChromeClient.onProgressChanged(hub.pages[1]!!, 50); assertFalse(shown(hub.progress))
        // fail() puts page 0 in its failed state directly, and later progress is ignored while it
        // stays failed.
        hub.fail(0, "https://bina.top/", "x"); chrome.onProgressChanged(hub.pages[0]!!, 50); assertFalse(shown(hub.progress))
    }

    /**
     * Two history entries allow one goBack(). After that canGoBack is false, so the next back
     * finishes the activity.
     */
    @Test fun backWalksHistoryThenLeaves() {
        val hub = launch().get(); val web = hub.pages[0]!!
        shadowOf(web).pushEntryToHistory("https://bina.top/"); shadowOf(web).pushEntryToHistory("https://bina.top/topic/1")
        hub.onBackPressed(); assertEquals(1, shadowOf(web).goBackInvocations); assertFalse(hub.isFinishing)
        hub.onBackPressed(); assertTrue(hub.isFinishing)
    }

    /**
     * idle(0) lets posted layout and focus setup run first.
     */
    @Test fun dpadMovesFocusBetweenRailPageAndRetry() {
        val hub = launch().get(); idle(0)
        // Down from the header moves focus to the first rail button.
        refresh(hub).dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_DOWN)); assertTrue(hub.buttons[0].isFocused)
        // A held down key with repeat count 2 leaves focus where it is.
        hub.buttons[4].requestFocus(); hub.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_DOWN, 2)); assertTrue(hub.buttons[4].isFocused)
        // At repeat count 3 focus jumps to the first button.
        hub.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_DOWN, 3)); assertTrue(hub.buttons[0].isFocused)
        // MENU is consumed, returning true, and focuses the first button from anywhere on the
        // rail.
        hub.buttons[4].requestFocus(); assertTrue(hub.dispatchKeyEvent(key(KeyEvent.KEYCODE_MENU))); assertTrue(hub.buttons[0].isFocused)
        hub.buttons[0].dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_RIGHT)); assertTrue(hub.buttons[0].isFocused)
        // The rail runs right to left: LEFT moves to the next index and RIGHT to the previous one,
        // with no wrap at either end.
        hub.buttons[0].dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_LEFT)); assertTrue(hub.buttons[1].isFocused)
        hub.buttons[8].requestFocus(); hub.buttons[8].dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_LEFT)); assertTrue(hub.buttons[8].isFocused)
        hub.buttons[8].dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_RIGHT)); assertTrue(hub.buttons[7].isFocused)
        hub.buttons[7].dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_UP)); assertFalse(hub.retry.isFocused) // Robolectric's WebView takes no focus
        // Once the error panel shows, UP from the rail reaches the retry button.
        hub.fail(0, "https://bina.top/", "x"); hub.buttons[7].dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_UP)); assertTrue(hub.retry.isFocused)
    }

    /**
     * The saved bundle must carry page 0's history forward even through a launch that never builds
     * page 0.
     */
    @Test fun stateCarriesHistoryAcrossRestartsAndLifecycleReachesPages() {
        val first = launch(); shadowOf(first.get().pages[0]).pushEntryToHistory("https://bina.top/topic/3")
        val saved = Bundle(); first.saveInstanceState(saved); first.pause().stop().destroy()
        // Starting on site 4 with the saved state does not create page 0.
        prefs().edit().putInt("forum", 4).commit(); val second = launch(saved); assertNull(second.get().pages[0])
        val again = Bundle(); second.saveInstanceState(again)
        prefs().edit().putInt("forum", 0).commit(); val third = launch(again).get()
        // The history entry from the first launch survives two restarts.
        assertEquals("https://bina.top/topic/3", third.pages[0]!!.url)
        // The preload gives two pages, so lifecycle forwarding is checked on both.
        val controller = launch(); idle(2600); val pages = controller.get().pages.filterNotNull(); assertEquals(2, pages.size)
        controller.pause(); assertTrue(pages.all { shadowOf(it).wasOnPauseCalled() })
        controller.resume(); assertTrue(pages.all { shadowOf(it).wasOnResumeCalled() })
        // Destroy also destroys every page and empties the stage container.
        controller.pause().stop().destroy(); assertTrue(pages.all { shadowOf(it).wasDestroyCalled() }); assertEquals(0, controller.get().stage.childCount)
    }

    /**
     * The night qualifier makes Hub pick its dark background and light title colour.
     */
    @Test @Config(qualifiers = "night") fun nightModeUsesDarkSurfaceAndInk() {
        val hub = launch().get()
        assertEquals(Color.parseColor("#162029"), (hub.root.background as ColorDrawable).color); assertEquals(Color.parseColor("#F2F8FA"), hub.title.currentTextColor)
    }

    /**
     * The fake IME inset is fed through the insets controller, and idle(0) lets Hub's listener
     * react before each check.
     */
    @Test fun softKeyboardHidesRail() {
        val hub = launch().get(); idle(0); val insets = hub.window.decorView.viewRootImpl.insetsController
        // Robolectric's window reports the keyboard through the same insets state that the system would send.
        fun keyboard(open: Boolean) { val state = InsetsState(insets.state, true); state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime()).setFrame(0, 300, 320, 470).setVisible(open); insets.onStateChanged(state); idle(0) }
        // An open keyboard hides the rail.
        keyboard(true); assertFalse(shown(hub.rail))
        // Closing the keyboard shows the rail again.
        keyboard(false); assertTrue(shown(hub.rail))
    }
}
