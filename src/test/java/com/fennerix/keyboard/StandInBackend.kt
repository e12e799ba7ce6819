package com.fennerix.keyboard

import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.ShadowLooper

/**
 * Starts stubs/backend/server.py, the README's stand-in, as a child process on a free loopback
 * port, and keeps what it prints (the SMS codes).
 */
class StandInBackend : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/backend/server.py", "--port", "0")
        .redirectErrorStream(true).start()
    private val console = CopyOnWriteArrayList<String>()
    val url: String

    init {
        val reader = process.inputStream.bufferedReader()
        url = reader.readLine().substringAfter("listening on ").trim()
        Thread { reader.lineSequence().forEach(console::add) }.apply { isDaemon = true }.start()
    }

    fun smsCode(phone: String): String {
        await { console.any { it.startsWith("SMS code for $phone: ") } }
        return console.last { it.startsWith("SMS code for $phone: ") }.substringAfterLast(' ')
    }

    override fun close() {
        process.destroy()
    }

    companion object {
        /** Lets background calls finish and their results reach the main thread. */
        fun await(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 15_000
            while (true) {
                ShadowLooper.idleMainLooper()
                if (condition()) return
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
            }
        }
    }
}
