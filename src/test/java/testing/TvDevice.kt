/*
 * The host's part of a run: a TV whose network has internet, a few launchable apps installed and
 * the launcher Activity started on it. Keys go to the focused window one press at a time, the app
 * settles after each, and the screen can be read back as texts, the focused view and a PNG.
 */
package testing

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.sydavex.appstore.MainActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class TvDevice(private val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /** Presses one key (UP, DOWN, LEFT, RIGHT, CENTER, BACK, MENU) on the focused window. */
    fun press(key: String, settleMs: Long = 1200) {
        val code = KEYS[key] ?: error("unknown key $key")
        val window = dialog()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(action, code)
            val handled = if (window != null) window.dispatchKeyEvent(event) else activity.dispatchKeyEvent(event)
            // A D-pad move that the window leaves to the system moves focus that way, as the system does.
            val direction = DIRECTIONS[code]
            if (!handled && action == KeyEvent.ACTION_DOWN && direction != null) focused()?.focusSearch(direction)?.requestFocus(direction)
        }
        settle(settleMs)
    }

    fun press(vararg keys: String) = keys.forEach { press(it) }

    /** Runs the main looper and its clock for [ms], with real waits for network threads. */
    fun settle(ms: Long = 1200) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((ms / 40).toInt()) {
            looper.idleFor(Duration.ofMillis(40))
            Thread.sleep(10)
        }
    }

    /** Settles until [condition] holds. */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("not shown in time; focus: ${describeFocus()}; screen: ${texts()}")
            settle(80)
        }
    }

    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun windows(): List<View> = listOfNotNull(activity.window.decorView, dialog()?.window?.decorView)

    /** The texts of every shown TextView, in drawing order. */
    fun texts(): List<String> = windows().flatMap { root ->
        views(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }
    }

    /** The text of each toast shown so far, oldest first (ToastHelper's toasts carry their own view). */
    fun toasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.mapNotNull { it.view }
        .map { view -> views(view).filterIsInstance<TextView>().joinToString(" ") { it.text } }

    fun focused(): View? = (dialog()?.window ?: activity.window).decorView.findFocus()

    fun describeFocus(): String {
        val view = focused() ?: return "nothing"
        val text = views(view).filterIsInstance<TextView>().joinToString(" ") { it.text }
        return "${view.javaClass.simpleName} \"$text\""
    }

    fun screenshot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().forEach { it.draw(canvas) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Ends this start the way the system does when the user leaves. */
    fun close() {
        controller.pause().stop().destroy()
    }

    companion object {
        private val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "CENTER" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK, "MENU" to KeyEvent.KEYCODE_MENU,
        )
        private val DIRECTIONS = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
        )

        /** Launchable third-party apps on the device: package to label. */
        val INSTALLED = mapOf("com.example.tv.video" to "视频播放器", "org.example.notes" to "便签", "org.example.clock" to "时钟")

        /** Starts the launcher Activity on a device with internet and the apps above installed. */
        fun start(server: StubServer = StubServer.shared): TvDevice {
            server.use()
            val context = RuntimeEnvironment.getApplication()
            enableInternet(context)
            // A TV has no touch screen: its windows start out of touch mode.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
            INSTALLED.forEach { (pkg, label) -> install(pkg, label, 1) }
            return launch()
        }

        /** A new start of the launcher Activity in the same process and storage. */
        fun launch(): TvDevice = TvDevice(Robolectric.buildActivity(MainActivity::class.java).setup()).apply { settle() }

        fun install(pkg: String, label: String, versionCode: Long) {
            val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                longVersionCode = versionCode
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }

        /** A view and everything under it. */
        fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

        /** The activities the app started, newest last (installer, launches, uninstall). */
        fun startedActivities(): List<Intent> {
            val app = shadowOf(RuntimeEnvironment.getApplication())
            return generateSequence { app.nextStartedActivity }.toList().reversed()
        }
    }
}
