/*
 * A click handler that opens one summary version of an archive entry: it writes the version, then
 * the entry, into two shared states supplied by the caller.
 */
package dev.elrovel.android

import androidx.compose.runtime.MutableState

import dev.elrovel.core.archive.MeetingArchiveIndex
import dev.elrovel.core.archive.SummaryVersions

internal class OpenVersionAction(
    private val version: SummaryVersions.Version,
    private val entry: MeetingArchiveIndex.Entry,
    private val openVersion: MutableState<SummaryVersions.Version>,
    private val open: MutableState<MeetingArchiveIndex.Entry>,
) : () -> Unit {
    override fun invoke() {
        openVersion.value = version
        open.value = entry
    }
}
