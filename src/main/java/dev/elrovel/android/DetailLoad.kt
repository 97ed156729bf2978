package dev.elrovel.android

import dev.elrovel.core.archive.SummaryRecord
import java.io.File

/** Everything the detail screen shows for one meeting, loaded in one pass: the summary file,
 *  its text (or the failure reading it), the parsed [record], and the [archive] it came from. */
internal class DetailLoad(
    val archive: Any?,
    val summaryFile: File,
    val summaryText: Result<String>,
    val record: SummaryRecord?,
)
