/*
 * Wraps one StandIn process per test class as a JUnit ExternalResource. before() launches it and
 * reads the relay and STT addresses it announces, and after() stops it. writeDevJson writes the
 * settings file that points the app at them.
 */
package dev.elrovel.android

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Runs the relay and STT stand-ins (stubs/standin.py) on free local ports for a test class, and
 * points the app at them through files/dev.json, the way the app reads its settings.
 */
class StandIn(private vararg val options: String) : ExternalResource() {
    /**
     * Set by before(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var relay: String
        private set
    lateinit var stt: String
        private set
    private var process: Process? = null

    override fun before() {
        val log = File("target/standin.log")
        val started = ProcessBuilder(
            listOf("/usr/bin/python3", "stubs/standin.py", "--relay-port", "0", "--stt-port", "0") + options,
        ).redirectError(ProcessBuilder.Redirect.appendTo(log)).start()
        process = started
        // Blocks until the process prints its first stdout line. A null here means stdout closed
        // first, and stderr has gone to target/standin.log.
        val ready = started.inputStream.bufferedReader().readLine()
            ?: error("stand-in did not start; see ${log.absolutePath}")
        val words = ready.split(" ")
        // The ready line's second and fourth space-separated words are the relay and STT
        // addresses.
        relay = words[1]
        stt = words[3]
    }

    override fun after() {
        process?.destroy()
        // Waits at most five seconds, so a process that ignores destroy does not hang the run.
        process?.waitFor(5, TimeUnit.SECONDS)
    }

    /** Writes dev.json with these settings; a null value leaves its key out. */
    fun writeDevJson(context: Context, vararg settings: Pair<String, String?>) {
        val json = JSONObject()
        settings.forEach { (key, value) -> if (value != null) json.put(key, value) }
        // writeText replaces the whole file, so keys from an earlier call are gone.
        AppConfig.devFile(context).writeText(json.toString())
    }
}
