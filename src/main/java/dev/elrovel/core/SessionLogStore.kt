package dev.elrovel.core

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The local session-log store. One file per store
 * (`logs/session-<ts>.jsonl` under the given directory).
 *
 * Appends are synchronous, inline, fail-silent (a write failure increments
 * [writeFailures], never throws).
 */
class SessionLogStore private constructor(
  /** The single session file being written. */
  val file: File,
) {
  private var writeFailuresValue: Int = 0
  val writeFailures: Int get() = writeFailuresValue

  /** Append one event line. Fail-silent: an IO error bumps the counter. */
  fun append(event: SessionLogEvent, atMs: Long) {
    // Failures are only counted, so logging never throws into the caller.
    try {
      file.appendText(SessionLogEncoder.line(event, atMs))
    } catch (_: Throwable) {
      writeFailuresValue++
    }
  }

  companion object {
    private const val DIR = "logs"

    /**
     * Create a store writing a new file under [directory]/logs/.
     * Returns null if the directory cannot be created, the file name is
     * exhausted or the file cannot be created.
     */
    fun create(directory: File, startedAtMs: Long): SessionLogStore? {
      val logsDir = File(directory, DIR)
      if (!logsDir.isDirectory && !logsDir.mkdirs()) return null
      // The stamp uses the default time zone and second resolution. Two stores started in the same
      // second collide and get a numeric suffix.
      val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(startedAtMs))
      var f = File(logsDir, "session-$stamp.jsonl")
      var n = 1
      // Tries the bare name, then -1 through -99. It gives up before trying -100.
      while (f.exists()) {
        f = File(logsDir, "session-$stamp-$n.jsonl")
        n++
        if (n > 100) return null
      }
      try {
        // Returns false if the file appeared after the exists check. That yields null with no
        // retry.
        if (!f.createNewFile()) return null
      } catch (_: Throwable) {
        return null
      }
      return SessionLogStore(f)
    }

    /**
     * List existing *.jsonl files under [directory]/logs, sorted by
     * filename descending.
     */
    fun existingLogs(directory: File): List<File> {
      val logsDir = File(directory, DIR)
      // A missing directory gives null from listFiles, which becomes an empty list. The
      // fixed-width stamp puts newer sessions first. Suffixes within one stamp sort lexically, so
      // -10 comes before -9.
      return (logsDir.listFiles()?.filter { it.isFile && it.name.endsWith(".jsonl") }
        ?: emptyList()).sortedByDescending { it.name }
    }
  }
}
