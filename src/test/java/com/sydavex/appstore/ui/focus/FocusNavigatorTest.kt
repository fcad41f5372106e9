/*
 * Lays out five focusable 100x100 frames in a FrameLayout and registers each with a FocusNavigator
 * under a key and zone, a, b and c in TOP and d and e in BOTTOM. Then it feeds D-pad events to
 * onKeyEvent with the current focus. It checks geometric moves, redirects, boundary actions under
 * key repeat, and focus memory per screen and per zone kept in AppStorePrefs under the screen name
 * "test".
 */
package com.sydavex.appstore.ui.focus

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.sydavex.appstore.ui.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class FocusNavigatorTest {
    private val act = activity
    private val root = FrameLayout(act)
    private val store = prefs(act)
    private val nav = FocusNavigator(root, store, "test", false)
    private val views = HashMap<String, View>()

    /** Cards 100x100 at (x, y); keys a b c on the top line, d e below a and b. */
    init {
        for ((key, pos) in mapOf("a" to (0 to 0), "b" to (300 to 0), "c" to (600 to 0), "d" to (0 to 300), "e" to (320 to 300))) {
            val v = FocusOutlineFrame(act).apply { isFocusable = true; isFocusableInTouchMode = true }
            root.addView(v, FrameLayout.LayoutParams(100, 100).apply { leftMargin = pos.first; topMargin = pos.second })
            views[key] = v
            // String comparison puts a, b and c before "d", so they form TOP.
            nav.registerNode(key, if (key < "d") "TOP" else "BOTTOM", v)
        }
        act.host(root)
    }

    /**
     * A repeat count above 0 marks a held key's auto-repeat.
     */
    private fun press(code: Int, repeat: Int = 0): Boolean =
        nav.onKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat), root.findFocus())

    private fun focused() = views.entries.single { it.value.isFocused }.key

    @Test
    fun movesToTheNearestNodeAndStaysPutAtTheEdge() {
        views["a"]!!.requestFocus()
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals("b", focused())
        // From b at x 300, e at x 320 is nearer than d at x 0.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("e", focused())
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN)) // nothing below: consumed, focus stays
        assertEquals("e", focused())
        // A key-up of a D-pad key is consumed too.
        assertTrue(nav.onKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP), root.findFocus()))
        // ENTER is not a move, so it is left unhandled.
        assertFalse(press(KeyEvent.KEYCODE_ENTER))
    }

    @Test
    fun redirectWinsAndANullTargetFallsBackToGeometry() {
        var target: String? = "c"
        // The target lambda is read on each press, so changing target later takes effect.
        nav.setRedirect("a", View.FOCUS_RIGHT) { target }
        views["a"]!!.requestFocus()
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("c", focused())
        views["a"]!!.requestFocus()
        target = null
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // With a null target, geometry picks b at x 300 over c at x 600.
        assertEquals("b", focused())
    }

    @Test
    fun boundaryActionRunsOncePerPressAndHeldKeysStayInTheZone() {
        var hits = 0
        nav.setRedirect("d", View.FOCUS_UP) { "a" }
        // d has both a redirect and a boundary action for UP; the asserts show the action takes
        // the press and focus stays on d.
        nav.setHitBoundaryAction("d", View.FOCUS_UP) { hits++ }
        views["d"]!!.requestFocus()
        assertTrue(press(KeyEvent.KEYCODE_DPAD_UP))
        // A held repeat of the same key does not run the action again, so hits stays 1.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_UP, repeat = 1))
        assertEquals(1, hits)
        assertEquals("d", focused())
        views["b"]!!.requestFocus()
        // A held key does not cross from TOP to BOTTOM, so focus stays on b.
        press(KeyEvent.KEYCODE_DPAD_DOWN, repeat = 1) // e is in another zone
        assertEquals("b", focused())
    }

    @Test
    fun focusIsRememberedPerScreenAndZoneAndRestored() {
        views["e"]!!.requestFocus()
        // Focusing e then b records b as the screen's focus and e as BOTTOM's last focus.
        views["b"]!!.requestFocus()
        assertEquals("b", store.getFocus("test"))
        assertEquals("e", store.getZoneFocus("test", "BOTTOM"))
        // Blocking descendants keeps clearFocus from handing focus to another frame before the
        // restore.
        root.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        root.clearFocus()
        // restore focuses the remembered key b even after the root was set to block descendants.
        assertTrue(nav.focusByReason("restore"))
        assertEquals("b", focused())
        assertTrue(nav.focusByReason("explicit", "c"))
        assertEquals("c", focused())
    }
}
