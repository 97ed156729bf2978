/*
 * Returns an empty list without scanning when the root directory is missing.
 */
package dev.elrovel.android

import dev.elrovel.core.FindMeeting
import java.io.File

internal suspend fun homeIndexScanned(root: File): List<FindMeeting> =
    if (root.exists()) FindIndexAndroid.scan(root) else emptyList()
