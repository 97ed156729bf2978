/*
 * Reads and writes the metadata record kept as summary.json in a folder. encoded() builds the JSON
 * text by hand, with keys in a fixed alphabetical order and null fields left out. decode() turns
 * text back into a record, or null when the input is not an object, is malformed, or carries an
 * unsupported schemaVersion. read() finds the file and hands its text to decode().
 */
package dev.elrovel.core.archive

import dev.elrovel.core.AppLanguage
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * 每份摘要的元数据（summary.json）。文件缺失或 JSON 损坏时一律解析为 null。
 *
 * [generatedAtEpochMs] 由调用方传入（本类不取系统时钟）。
 */
data class SummaryRecord(
    val format: SummaryFormat?,
    val language: AppLanguage?,
    val generatedAtEpochMs: Long?,
) {
    /** 编码为 JSON 字符串；为 null 的字段不写，schemaVersion 总是写入。 */
    fun encoded(): String {
        val fields = buildList {
            format?.wire?.let { add("\"format\":\"$it\"") }
            generatedAtEpochMs?.let { add("\"generatedAtEpochMs\":$it") }
            language?.wire?.let { add("\"language\":\"$it\"") }
            add("\"schemaVersion\":1")
        }
        // With all three fields null the result is {"schemaVersion":1}.
        return fields.joinToString(",", "{", "}")
    }

    companion object {
        const val FILE_NAME = "summary.json"

        /** 解析 summary.json 内容；非对象、损坏或版本不支持 → null。 */
        fun decode(json: String): SummaryRecord? {
            val obj = try {
                // A top-level array or primitive is rejected just like unparseable text.
                Json.parseToJsonElement(json) as? JsonObject ?: return null
            } catch (e: Exception) { return null }
            // 仅接受已知的 schemaVersion
            val version = (obj["schemaVersion"] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull
                ?: return null
            // A quoted "1" was already refused above, so only numeric versions from 1 up to the
            // current one get through.
            if (version !in 1..CURRENT_SCHEMA_VERSION) return null
            // Each field is read on its own, so a wrong-typed value, such as a quoted timestamp,
            // becomes null for that field only and does not fail the whole record.
            return SummaryRecord(
                format = SummaryFormat.fromWire(decodeStr(obj, "format")),
                language = AppLanguage.fromWire(decodeStr(obj, "language")),
                generatedAtEpochMs = (obj["generatedAtEpochMs"] as? JsonPrimitive)
                    ?.takeUnless { it.isString }?.longOrNull,
            )
        }

        /**
         * Only quoted JSON strings return content; numbers, booleans, null and nested values
         * return null.
         */
        private fun decodeStr(obj: JsonObject, key: String): String? =
            (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        const val CURRENT_SCHEMA_VERSION = 1

        /** 读取 [folder] 下的 summary.json；缺失或损坏 → null。 */
        fun read(folder: File): SummaryRecord? {
            val f = folder.resolve(FILE_NAME)
            if (!f.isFile) return null
            // Read failures also become null, so callers cannot tell a missing file from a corrupt
            // one.
            return try { decode(f.readText()) } catch (e: Exception) { null }
        }
    }
}
