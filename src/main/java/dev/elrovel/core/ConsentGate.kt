/*
 * Stores consent as a JSON record file that grant writes and revoke deletes. isConsentGiven
 * compares the stored version with the corpus version.
 */
package dev.elrovel.core

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 知情同意首启闸门。
 *
 * 一个文件存同意记录：有记录 + 版本号一致才算给过同意。语料版本一升，旧记录自动失效。
 */
class ConsentGate(
    private val recordFile: File,
    private val corpus: ConsentCorpus = ConsentCorpus.shared,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** 当前语料版本号——grant 也写这个，不是随手写的字面量。 */
    val currentVersion: String get() = corpus.version

    fun isConsentGiven(): Boolean = try {
        // A missing file short-circuits before reading, and a record from an older corpus version
        // compares unequal.
        recordFile.exists() &&
            json.decodeFromString<ConsentRecord>(recordFile.readText()).version == currentVersion
    } catch (_: Exception) {
        // 记录损坏当作没给过——重看一遍同意页
        false
    }

    fun grant(nowMs: Long) {
        // Creates missing parent directories so the first write doesn't fail.
        recordFile.parentFile?.mkdirs()
        recordFile.writeText(json.encodeToString(ConsentRecord(nowMs, currentVersion)))
    }

    /** 清掉同意记录，让首启流程重来一遍。 */
    fun revoke() {
        recordFile.delete()
    }
}
