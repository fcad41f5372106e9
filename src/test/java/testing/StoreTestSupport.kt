/*
 * Test support: runs the stand-in store server (stubs/store_server.py) and points the client's
 * addresses at it, gives Robolectric's network the internet capability, and runs the paused main
 * looper until a condition holds.
 */
package testing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class StubServer private constructor(private val process: Process, val baseUrl: String) {
    /** Points every client address (API and images, primary and fallback) at this server. */
    fun use(): StubServer = apply { pointClientAt(baseUrl) }

    fun stop() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        /** One default server for the whole run. */
        val shared: StubServer by lazy { start().also { s -> Runtime.getRuntime().addShutdownHook(Thread { s.stop() }) } }

        fun start(vararg args: String): StubServer {
            val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/store_server.py").isFile }
            val process = ProcessBuilder(listOf("python3", "stubs/store_server.py", "--port", "0") + args)
                .directory(root)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start()
            val line = process.inputStream.bufferedReader().readLine()
                ?: error("stand-in server did not start")
            return StubServer(process, line.substringAfter("listening on ").trim())
        }

        fun pointClientAt(baseUrl: String) {
            for (key in listOf("store.apiBase", "store.apiFallback", "store.imageBase", "store.imageFallback")) {
                System.setProperty(key, baseUrl)
            }
        }
    }
}

fun enableInternet(context: Context) {
    val manager = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** Runs the main looper, with short real waits for background threads, until [condition] holds. */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met in ${timeoutMs}ms")
        Thread.sleep(20)
    }
}
