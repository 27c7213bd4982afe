/*
 * Hosts nine websites in one screen and switches between them from a bottom rail of logo buttons.
 * Each site gets its own WebView, created lazily by page, kept in pages and stacked in stage under
 * the error panel; only the selected one is ever made visible. Load failures are recorded per
 * index in errors and failedUrl, and render then shows either the selected WebView or the error
 * panel with its retry button. The chosen index persists in preferences, WebView history persists
 * in the instance-state bundle, and the lifecycle callbacks pause, resume and destroy every
 * created page.
 */
package il.elbetra.hub

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.roundToInt

class Hub : Activity() {
    /**
     * names, domains and colors are parallel lists indexed by site position, and the drawables
     * logo0 to logo8 follow the same order; the arrays below are sized 9 to match them.
     */
    val names = listOf("בינה טופ","עוגן פליי","מתמחים טופ","מעצבים טופ","פורום בנקל","מרחבים","תחומים","טכנו־גלאט","טכנו־קליק")
    val domains = listOf("bina.top","ogenplay.com","mitmachim.top","meatsvim.top","forum.benakel.org","merchavim.space","tchumim.com","techno-glatt-forum.onrender.com","tecnoklik.duckdns.org")
    val colors = listOf("#08766F","#6846A3","#237DA5","#9A630B","#795826","#125873","#345771","#33637E","#225D8E").map(Color::parseColor)
    val pages = arrayOfNulls<WebView>(9)
    /**
     * A non-null errors[i] puts index i in the failed state; failedUrl[i] keeps the main-frame URL
     * that failed, so reload can retry it.
     */
    val errors = arrayOfNulls<String>(9)
    val failedUrl = arrayOfNulls<String>(9)
    val buttons = mutableListOf<ImageButton>()
    val dots = mutableListOf<View>()
    var selected = 0
    /**
     * Kept after onCreate because pages are created lazily and must still be able to restore from
     * the original bundle when they are first built.
     */
    var saved: Bundle? = null
    /**
     * Read from the current configuration on every access, so surface and ink follow the night
     * mode in effect when each view is styled.
     */
    val dark get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    val surface get() = Color.parseColor(if (dark) "#162029" else "#F6F8F8")
    val ink get() = Color.parseColor(if (dark) "#F2F8FA" else "#172C35")
    /**
     * Rounds dp to pixels. For example, 46 at density 2.75 is 126.5, which becomes 127.
     */
    fun dp(n: Int) = (n * resources.displayMetrics.density).roundToInt()
    fun shape(bg: Int, r: Int, edge: Int = Color.TRANSPARENT, width: Int = 1) = GradientDrawable().apply { setColor(bg); cornerRadius = dp(r).toFloat(); if (edge != Color.TRANSPARENT) setStroke(dp(width), edge) }
    /**
     * Looks a drawable up by name; getIdentifier returns 0 when no drawable has that name.
     */
    fun resource(name: String) = resources.getIdentifier(name, "drawable", packageName)
    fun text(size: Float, bold: Boolean = false) = TextView(this).apply { textSize = size; setTextColor(ink); gravity = Gravity.CENTER; if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }
    lateinit var root: LinearLayout; lateinit var emblem: ImageView; lateinit var title: TextView; lateinit var progress: ProgressBar; lateinit var stage: FrameLayout; lateinit var errorPanel: LinearLayout; lateinit var message: TextView; lateinit var retry: Button; lateinit var rail: HorizontalScrollView; lateinit var row: LinearLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate so that the window and views take it.
        setTheme(if (dark) android.R.style.Theme_Material_NoActionBar else android.R.style.Theme_Material_Light_NoActionBar); super.onCreate(savedInstanceState); saved = savedInstanceState
        // coerceIn clamps a stored value outside the list, so 12 becomes 8 and -1 becomes 0.
        selected = getPreferences(MODE_PRIVATE).getInt("forum", 0).coerceIn(names.indices); window.statusBarColor = surface; window.navigationBarColor = surface; if (!dark) window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL; setBackgroundColor(surface) }
        setContentView(root)
        // The top bar holds the emblem, a title that takes the spare width, and a refresh button.
        LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(8),0,dp(10),0); root.addView(this, MATCH_PARENT, dp(46)) }.also { bar ->
            emblem = ImageView(this).apply { background = shape(Color.WHITE, 9); setPadding(dp(3),dp(3),dp(3),dp(3)) }; bar.addView(emblem, dp(30), dp(30))
            title = text(16f,true).apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL; setPadding(dp(9),0,dp(9),0); isSingleLine = true }; bar.addView(title, LinearLayout.LayoutParams(0,MATCH_PARENT,1f))
            // The key listener returns true only when DPAD_DOWN moves focus to the selected rail
            // button; every other key returns false and passes on.
            ImageButton(this).apply { setImageResource(resource("refresh")); contentDescription = "רענון"; tooltipText = contentDescription; background = shape(if(dark)0xFF283641.toInt() else Color.WHITE,13); setOnClickListener { reload() }; setOnFocusChangeListener { v,f -> v.foreground = if (f) shape(Color.TRANSPARENT,13,ink,2) else null }; setOnKeyListener { _,k,e -> k == KeyEvent.KEYCODE_DPAD_DOWN && e.action == KeyEvent.ACTION_DOWN && buttons[selected].requestFocus() } }.also { bar.addView(it, dp(46), dp(38)) }
        }
        progress = ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); root.addView(progress, MATCH_PARENT, dp(2))
        // Weight 1 with zero height lets the stage fill whatever lies between the progress bar and
        // the rail.
        stage = FrameLayout(this); root.addView(stage, LinearLayout.LayoutParams(MATCH_PARENT,0,1f))
        // The panel is added before any WebView, and page inserts each WebView at index 0, so the
        // panel always draws on top.
        errorPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(16),0,dp(16),0); setBackgroundColor(surface) }.also { panel -> message = text(16f); retry = Button(this).apply { text = "נסה שוב"; setOnClickListener { reload() } }; panel.addView(message); panel.addView(retry); stage.addView(panel, MATCH_PARENT, MATCH_PARENT) }
        // createRail must run before select, which paints the buttons and centers one. After 2.5
        // s, 1 - selected preloads the partner of site 0 or 1 (0 to 1, 1 to 0), unless the
        // activity has been destroyed.
        createRail(); CookieManager.getInstance().setAcceptCookie(true); select(selected,true); root.postDelayed({ if (!isDestroyed && (selected == 0 || selected == 1)) page(1 - selected) }, 2500)
        // Hides the rail while the soft keyboard is open. From API 30 the IME insets decide;
        // earlier versions treat a gap over 110 dp as open, so a root height of 2000 px with a
        // visible bottom of 1400 px counts as open.
        root.viewTreeObserver.addOnGlobalLayoutListener { val r = Rect(); root.getWindowVisibleDisplayFrame(r); val open = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true else root.rootView.height - r.bottom > dp(110); rail.visibility = if (open) View.GONE else View.VISIBLE }
    }
    /**
     * Builds one tile per site; buttons and dots end up indexed like names.
     */
    fun createRail() {
        rail = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; isFillViewport = true; layoutDirection = View.LAYOUT_DIRECTION_RTL; elevation = dp(5).toFloat(); setBackgroundColor(surface) }; root.addView(rail, MATCH_PARENT, dp(64))
        row = LinearLayout(this).apply { gravity = Gravity.CENTER; setPadding(dp(4),0,dp(4),0) }; rail.addView(row)
        // In this RTL row, LEFT moves to the next higher index and RIGHT to the lower one, clamped
        // at both ends. UP goes to retry when the selected site failed and to its WebView
        // otherwise; unhandled keys return false.
        names.indices.forEach { i -> val tile = FrameLayout(this); row.addView(tile, LinearLayout.LayoutParams(dp(55),MATCH_PARENT,1f)); ImageButton(this).apply { id = View.generateViewId(); isFocusable = true; setImageResource(resource("logo$i")); scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = names[i]; tooltipText = names[i]; setPadding(dp(8),dp(8),dp(8),dp(8)); setOnClickListener { select(i) }; setOnFocusChangeListener { _,focus -> paint(i); if (focus) center(i) }; setOnKeyListener { _,k,e -> e.action == KeyEvent.ACTION_DOWN && when(k) { KeyEvent.KEYCODE_DPAD_UP -> if (errors[selected] != null) retry.requestFocus() else pages[selected]?.requestFocus() == true; KeyEvent.KEYCODE_DPAD_LEFT -> buttons[(i + 1).coerceAtMost(buttons.lastIndex)].requestFocus(); KeyEvent.KEYCODE_DPAD_RIGHT -> buttons[(i - 1).coerceAtLeast(0)].requestFocus(); else -> false } }; buttons.add(this); tile.addView(this, FrameLayout.LayoutParams(dp(48),dp(48),Gravity.CENTER)) }; val dot = View(this); dots.add(dot); tile.addView(dot, FrameLayout.LayoutParams(dp(15),dp(3),Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(2) }) }
    }
    /**
     * Posted so that widths are measured. The target is tile.left + (tile.width - rail.width)/2; a
     * tile at 600 with width 150 in a 1080 rail gives 600 - 465 = 135.
     */
    fun center(i: Int) { rail.post { val tile = buttons[i].parent as View; rail.smoothScrollTo(tile.left + (tile.width - rail.width)/2, 0) } }
    /**
     * Border color is chosen by focus first, then active state, then neutral grey. The stroke is 3
     * dp for an active or focused button and 1 dp otherwise.
     */
    fun paint(i: Int) { val b = buttons[i]; val active = i == selected; val border = if (b.hasFocus()) (if (dark) 0xFFF4B93D.toInt() else 0xFF935300.toInt()) else if (active) colors[i] else 0xFFD4DDE1.toInt(); b.background = RippleDrawable(ColorStateList.valueOf(0x22315769), shape(Color.WHITE,14,border,if(active||b.hasFocus()) 3 else 1), null); b.isSelected = active; dots.getOrNull(i)?.let { it.background = shape(colors[i],2); it.visibility = if (active) View.VISIBLE else View.INVISIBLE } }
    /**
     * The first flag forces a full setup in onCreate, where selected already equals i.
     */
    fun select(i: Int, first: Boolean = false) {
        // The old page is hidden before selected changes. page(i) creates the WebView if needed,
        // and render then decides between the WebView and the error panel.
        if (i == selected && !first) return; pages[selected]?.visibility = View.INVISIBLE; selected = i; getPreferences(MODE_PRIVATE).edit().putInt("forum", i).apply(); title.text = names[i]; emblem.setImageResource(resource("logo$i")); progress.progressTintList = ColorStateList.valueOf(colors[i]); buttons.indices.forEach(::paint); page(i); render(); center(i)
    }
    /**
     * Sets visibility at creation, so a preloaded page stays hidden until it is selected.
     */
    fun page(i: Int): WebView = pages[i] ?: WebView(this).also { pages[i] = it; it.visibility = if (i == selected) View.VISIBLE else View.INVISIBLE; stage.addView(it, 0, FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); with(it.settings) { javaScriptEnabled = true; domStorageEnabled = true; allowFileAccess = false; allowContentAccess = false; mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; useWideViewPort = true; loadWithOverviewMode = true }
        // Background pages report progress too, but only the selected one drives the bar.
        it.webChromeClient = object : WebChromeClient() { override fun onProgressChanged(view: WebView, p: Int) { if (i == selected) updateProgress(p) } }
        it.webViewClient = object : WebViewClient() {
            // Returning true cancels any navigation whose scheme is not https; https loads go
            // ahead in the WebView.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest) = r.url.scheme != "https"
            // A new load clears the earlier failure for this index.
            override fun onPageStarted(v: WebView, url: String, icon: Bitmap?) { errors[i] = null; failedUrl[i] = null; if (i == selected) render() }
            override fun onPageFinished(v: WebView, url: String) { CookieManager.getInstance().flush() }
            // Once site 0 or 1 first shows content, its partner is created. page returns an
            // existing WebView, so repeated commits create nothing new.
            override fun onPageCommitVisible(v: WebView, url: String) { if (i == selected && i in 0..1) page(1 - i) }
            // Only main-frame failures mark the page failed; subresource errors are ignored.
            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) { if (r.isForMainFrame) fail(i, r.url.toString(), when(e.errorCode) { WebViewClient.ERROR_HOST_LOOKUP -> "כתובת האתר לא נמצאה."; WebViewClient.ERROR_CONNECT -> "לא ניתן להתחבר לשרת."; WebViewClient.ERROR_TIMEOUT -> "האתר לא הגיב בזמן."; WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "אימות החיבור המאובטח נכשל."; else -> "שגיאת חיבור (${e.errorCode})." }) }
            override fun onReceivedHttpError(v: WebView, r: WebResourceRequest, e: WebResourceResponse) { if (r.isForMainFrame) fail(i, r.url.toString(), "השרת החזיר שגיאה ${e.statusCode}.") }
            // The handler is always cancelled, but the error panel appears only when the failing
            // URL is the current, original or home URL of this page.
            override fun onReceivedSslError(v: WebView, h: SslErrorHandler, e: SslError) { h.cancel(); if (e.url == v.url || e.url == v.originalUrl || e.url == home(i)) fail(i, e.url, "לא ניתן לאמת את תעודת האבטחה של האתר.") }
        }
        // A null result, from either a missing bundle or a failed restore, falls back to loading
        // the home URL.
        if (saved?.getBundle("page$i")?.let(it::restoreState) == null) it.loadUrl(home(i)) }
    fun home(i: Int) = "https://${domains[i]}/"
    fun fail(i: Int, url: String, reason: String) { errors[i] = reason; failedUrl[i] = url; if (i == selected) render() }
    /**
     * Returns early while the selected page does not exist yet; the progress bar is then
     * recomputed from the page's own progress.
     */
    fun render() { val web = pages[selected] ?: return; val reason = errors[selected]; web.visibility = if (reason == null) View.VISIBLE else View.INVISIBLE; errorPanel.visibility = if (reason == null) View.GONE else View.VISIBLE; if (reason != null) message.text = "טעינת ${names[selected]} נכשלה\n$reason"; updateProgress(web.progress) }
    /**
     * The bar shows only for progress 1 to 99 with no error, so 0 and 100 both hide it.
     */
    fun updateProgress(p: Int) { progress.progress = p; progress.visibility = if (errors[selected] != null || p !in 1..99) View.INVISIBLE else View.VISIBLE }
    /**
     * The error is cleared before render so the WebView shows during the retry. An https failedUrl
     * is reloaded directly; otherwise the current page is reloaded.
     */
    fun reload() { val web = page(selected); val url = failedUrl[selected]; errors[selected] = null; render(); if (url != null && url.startsWith("https://")) web.loadUrl(url) else web.reload() }
    /**
     * Back first walks the selected page's own history and only leaves the activity when none
     * remains.
     */
    @Deprecated("required") override fun onBackPressed() { val web = page(selected); if (web.canGoBack()) web.goBack() else super.onBackPressed() }
    /**
     * The isInitialized check covers key events that arrive before onCreate assigns rail. MENU, or
     * DPAD_DOWN held for three repeats, jumps focus to the rail.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean { if (::rail.isInitialized && rail.visibility == View.VISIBLE && e.action == KeyEvent.ACTION_DOWN && (e.keyCode == KeyEvent.KEYCODE_MENU || e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && e.repeatCount >= 3)) { buttons[selected].requestFocus(); return true }; return super.dispatchKeyEvent(e) }
    /**
     * Cookies are flushed on pause so they persist across restarts.
     */
    override fun onPause() { super.onPause(); pages.filterNotNull().forEach(WebView::onPause); CookieManager.getInstance().flush() }
    override fun onResume() { super.onResume(); pages.filterNotNull().forEach(WebView::onResume) }
    /**
     * Pages never created in this session carry over their bundle from saved, so their history is
     * kept across further restarts.
     */
    override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); pages.indices.forEach { i -> val bundle = pages[i]?.let { Bundle().also(it::saveState) } ?: saved?.getBundle("page$i"); bundle?.let { out.putBundle("page$i", it) } } }
    /**
     * The WebViews are detached from the stage before each one is destroyed.
     */
    override fun onDestroy() { stage.removeAllViews(); pages.filterNotNull().forEach(WebView::destroy); super.onDestroy() }
}
