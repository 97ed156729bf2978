/*
 * Decodes the consent disclosure JSON from a given stream or the bundled resource. It rejects the
 * result unless scope is mobile, the version has the expected prefix and items is non-empty;
 * shared caches one load.
 */
package dev.elrovel.core

import java.io.InputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Serializable
data class ConsentCorpus(
    val scope: String,
    val version: String,
    val headline: Bilingual,
    val lede: Bilingual,
    val acknowledge: Bilingual,
    val items: List<DisclosureItem>,
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * The load runs on first access, so a missing or invalid corpus throws there.
         */
        val shared: ConsentCorpus by lazy { load() }

        // 不传流时读打包进 resources 的语料
        internal fun load(stream: InputStream? = null): ConsentCorpus {
            // use closes the stream, including a caller-supplied one, after reading.
            val raw = (stream ?: ConsentCorpus::class.java.getResourceAsStream("/consent-disclosure.json"))
                ?.use { it.readBytes() }?.decodeToString()
                ?: error("consent-disclosure.json 不在 resources 里 —— 打包配置坏了")
            val corpus = json.decodeFromString<ConsentCorpus>(raw)
            require(corpus.scope == "mobile") { "语料 scope 是 ${corpus.scope}，Android 要 mobile" }
            require(corpus.version.startsWith("aside-consent-")) { "版本号形状不对：${corpus.version}" }
            require(corpus.items.isNotEmpty()) { "语料 items 为空" }
            return corpus
        }
    }
}
