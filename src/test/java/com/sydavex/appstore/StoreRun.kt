/*
 * Runs the app as its users run it here (the README's run command): the stand-in store server and
 * the launcher Activity on a 1920x1080 TV display, pressing the D-pad keys given in -Dkeys one by
 * one, then printing the texts on screen, the focused view, the toasts shown and the activities the
 * app started, and writing target/screen.png.
 * -Dserver gives the stand-in server's options.
 *   mvn -q test -Dtest=StoreRun -Dkeys=CENTER,RIGHT,CENTER
 */
package com.sydavex.appstore

import android.graphics.Bitmap
import java.io.File
import java.nio.ByteBuffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testing.StubServer
import testing.TvDevice

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoreRun {
    @Test
    fun run() {
        // Native graphics set up their JNI class references on first use; doing it here, on the
        // main thread, keeps the image threads from racing to do it (which aborts the JVM).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        val server = StubServer.start(*System.getProperty("server").orEmpty().split(' ').filter { it.isNotBlank() }.toTypedArray())
        try {
            val device = TvDevice.start(server)
            System.getProperty("keys").orEmpty().split(',', ' ').filter { it.isNotBlank() }.forEach {
                device.press(it.trim().uppercase())
            }
            device.settle(2000)
            println("== texts on screen")
            device.texts().forEach(::println)
            println("== focused: ${device.describeFocus()}")
            println("== toasts")
            device.toasts().forEach(::println)
            println("== started activities")
            TvDevice.startedActivities().forEach { println(listOfNotNull(it.action, it.data, it.type, it.component?.flattenToShortString()).joinToString(" ")) }
            val shot = File("target/screen.png").absoluteFile
            device.screenshot(shot)
            println("== screenshot: $shot")
        } finally {
            server.stop()
        }
    }
}
