/*
 * The start: Robolectric hosts the app here. Starts Hub as Android starts a launcher activity and
 * prints what the screen shows. Run it with README's start command; plain `mvn test` skips it.
 */
package il.elbetra.hub

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Builds Hub from its MAIN/LAUNCHER intent and drives it as Android does: create, start, resume, visible. */
fun launch(saved: Bundle? = null): ActivityController<Hub> = Robolectric.buildActivity(Hub::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("il.elbetra.hub", "il.elbetra.hub.Hub")).let { if (saved == null) it.setup() else it.setup(saved) }

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() {
        val hub = launch().get()
        idle(2600)
        println("title: ${hub.title.text}")
        println("rail: " + hub.buttons.joinToString(" | ") { (if (it.isSelected) "[*] " else "") + it.contentDescription })
        hub.pages.forEachIndexed { i, web -> if (web != null) println("page $i: ${web.url} ${if (web.visibility == View.VISIBLE) "visible" else "hidden"}") }
        println("error panel: ${if (hub.errorPanel.visibility == View.VISIBLE) "shown: ${hub.message.text}" else "hidden"}")
    }
}
