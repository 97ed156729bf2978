/*
 * Decodes a whole WAV file into a float array up front, then serves it at real-time pace as a
 * PcmSource. open reads the bytes, decode walks the RIFF chunks, checks the fmt fields and
 * converts the data chunk, and the constructor keeps the result. Each read copies samples from the
 * fedSamples position, pads with zeros once past the file end, then sleeps until the wall-clock
 * time those samples are due. After close, read returns 0.
 */
package dev.elrovel.core

import java.io.File
import java.io.IOException

/**
 * 把 WAV 文件按实时节奏喂成 48 kHz 单声道 float 的 [PcmSource]。
 *
 * 按 WAV 自己的格式标签解码：IEEE float32 直接位解码成 float，PCM int16 除以 32768 归一化。
 *
 * 【约束】只接 48 kHz 单声道 PCM int16 或 IEEE float32 WAV（不做重采样/下混；ffmpeg 一行
 * `-ar 48000 -ac 1` 出对的）；其它格式（压缩/≠48 kHz/多声道）一律 [WavFormatException]。
 * [read] 按挂钟节流，喂完文件后只返回静音。注入 now/sleepNs 可换成可测时钟。
 *
 * 【线程模型】单线程读，`closed` 与 `fedSamples` 经 `@Volatile`。
 */
class WavFilePcmSource(
    private val samples: FloatArray,
    private val nowNs: () -> Long = System::nanoTime,
    private val sleepNs: (Long) -> Unit = ::defaultSleep,
) : PcmSource {

    /** 已喂出的采样数（时钟基准在首次 [read]）。 */
    @Volatile
    var fedSamples: Long = 0
        private set
    /**
     * Long.MIN_VALUE means no read has happened yet; the first read stamps the clock origin, so
     * pacing counts from the first read, not from construction.
     */
    private var originNs: Long = Long.MIN_VALUE
    @Volatile
    private var closed: Boolean = false

    /** 已喂出的毫秒数。 */
    val fedMs: Long get() = fedSamples * 1000L / PcmSource.SAMPLE_RATE_HZ

    /** 整个文件的采样数。 */
    val fileSamples: Int get() = samples.size

    /** 是否已喂完整个文件（true 后再 read 只返回静音）。 */
    val pastEof: Boolean get() = fedSamples >= samples.size

    override fun read(buf: FloatArray, n: Int): Int {
        if (closed) return 0
        if (n <= 0) return 0
        require(n <= buf.size) { "n=$n 超过缓冲长度 ${buf.size}" }
        if (originNs == Long.MIN_VALUE) originNs = nowNs()
        val base = fedSamples
        for (i in 0 until n) {
            val idx = base + i
            // Indices at or past the end give 0f, so reads keep working after EOF. For example, a
            // 100-sample file read with n = 256 from base 0 fills 100 samples and then 156 zeros,
            // and fedSamples still grows by 256.
            val s = if (idx < samples.size) samples[idx.toInt()] else 0f
            buf[i] = s
        }
        fedSamples += n
        // 按已喂采样数推算应到时刻，提前了就睡到该时刻
        val dueNs = originNs + fedSamples * 1_000_000_000L / PcmSource.SAMPLE_RATE_HZ
        val waitNs = dueNs - nowNs()
        // When the caller is already late, waitNs is zero or negative and read returns at once
        // without sleeping.
        if (waitNs > 0) sleepNs(waitNs)
        return n
    }

    override fun close() {
        closed = true
    }

    companion object {
        internal fun defaultSleep(ns: Long) {
            try {
                // Splits the wait into whole milliseconds plus a nanosecond remainder: 20,500,000
                // ns becomes 20 ms and 500,000 ns.
                Thread.sleep(ns / 1_000_000L, (ns % 1_000_000L).toInt())
            } catch (e: InterruptedException) {
                // Sets the interrupt flag again so the caller can still see it; the sleep ends
                // early, but read still returns n.
                Thread.currentThread().interrupt()
            }
        }

        /**
         * 读一个 WAV 文件（同步磁盘 IO）。
         * @throws WavFormatException 非 48k 单声道 int16/float32 / 缺 data 块等
         * @throws java.io.IOException 文件读失败
         */
        @Throws(IOException::class)
        fun open(
            file: File,
            nowNs: () -> Long = System::nanoTime,
            sleepNs: (Long) -> Unit = ::defaultSleep,
        ): WavFilePcmSource = WavFilePcmSource(decode(file.readBytes(), file.path), nowNs, sleepNs)

        // ---- WAV 解码（纯函数）-------------------------------------

        private const val TAG_PCM = 0x0001      // WAVE_FORMAT_PCM
        private const val TAG_IEEE_FLOAT = 0x0003  // WAVE_FORMAT_IEEE_FLOAT
        private const val TAG_EXTENSIBLE = 0xFFFE  // WAVE_FORMAT_EXTENSIBLE

        private fun u16(b: ByteArray, i: Int): Int =
            (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

        /**
         * Returns a Long, so sizes at or above 2^31 stay positive.
         */
        private fun u32(b: ByteArray, i: Int): Long =
            (b[i].toLong() and 0xFF) or
                ((b[i + 1].toLong() and 0xFF) shl 8) or
                ((b[i + 2].toLong() and 0xFF) shl 16) or
                ((b[i + 3].toLong() and 0xFF) shl 24)

        private fun fourCc(b: ByteArray, i: Int): String =
            String(b, i, 4, Charsets.US_ASCII)

        fun decode(bytes: ByteArray, label: String): FloatArray {
            if (bytes.size < 12 || fourCc(bytes, 0) != "RIFF" || fourCc(bytes, 8) != "WAVE") {
                throw WavFormatException("$label: 不是 RIFF/WAVE 文件")
            }
            var pos = 12
            var tag = -1
            var channels = -1
            var rate = -1L
            var bits = -1
            var dataOff = -1
            var dataLen = 0
            var fmtSeen = false
            // Scans chunks while a full 8-byte chunk header still fits in the buffer.
            while (pos + 8 <= bytes.size) {
                val id = fourCc(bytes, pos)
                val size = u32(bytes, pos + 4)
                val body = pos + 8
                val avail = (bytes.size - body).toLong()
                when (id) {
                    "fmt " -> {
                        // The fixed fmt fields span 16 bytes: tag, channels, a rate at +4 and bits
                        // per sample at +14.
                        if (size < 16 || avail < 16) {
                            throw WavFormatException("$label: fmt 块太短（$size 字节）")
                        }
                        tag = u16(bytes, body)
                        channels = u16(bytes, body + 2)
                        rate = u32(bytes, body + 4)
                        bits = u16(bytes, body + 14)
                        if (tag == TAG_EXTENSIBLE) {
                            // 扩展 fmt：真实格式码在 SubFormat GUID 的前两字节（offset 24+8=32）
                            if (size < 40 || avail < 40) {
                                throw WavFormatException("$label: EXTENSIBLE 的 fmt 块太短（$size 字节）")
                            }
                            tag = u16(bytes, body + 24)
                        }
                        fmtSeen = true
                    }
                    "data" -> {
                        if (!fmtSeen) throw WavFormatException("$label: data 块出现在 fmt 块之前（或没有 fmt 块）")
                        dataOff = body
                        // The length is clipped to the bytes actually present, so a truncated file
                        // decodes whatever data it has. The break then stops the chunk scan.
                        dataLen = minOf(size, avail).toInt()
                        break
                    }
                }
                // 跳过未关心的块（LIST/INFO 等）：块长 + 1 字节对齐填充
                if (size > avail) break
                // Odd-sized chunks carry one pad byte, so a 7-byte chunk puts the next header at
                // body + 8.
                pos = body + size.toInt() + (size.toInt() and 1)
            }
            if (dataOff < 0) throw WavFormatException("$label: 没有 data 块")
            if (rate != PcmSource.SAMPLE_RATE_HZ.toLong()) {
                throw WavFormatException("$label: 采样率 $rate，只接受 48000（不做重采样；ffmpeg -ar 48000）")
            }
            if (channels != 1) {
                throw WavFormatException("$label: $channels 声道，只接受单声道（不做下混；ffmpeg -ac 1）")
            }
            return when {
                // PCM int16：除以 32768 归一化。
                tag == TAG_PCM && bits == 16 -> {
                    // Integer division drops a trailing odd byte.
                    val count = dataLen / 2
                    FloatArray(count) { i ->
                        val v = (bytes[dataOff + 2 * i].toInt() and 0xFF) or
                            (bytes[dataOff + 2 * i + 1].toInt() shl 8)
                        // toShort keeps the low 16 bits as a signed value: bytes 0x00, 0x80 give
                        // -32768, which becomes -1.0f.
                        v.toShort() / 32768f
                    }
                }
                // IEEE float32：已是归一化浮点，直接位解码。
                tag == TAG_IEEE_FLOAT && bits == 32 -> {
                    val count = dataLen / 4
                    FloatArray(count) { i ->
                        Float.fromBits(u32(bytes, dataOff + 4 * i).toInt())
                    }
                }
                else -> throw WavFormatException(
                    "$label: 只接受 PCM Int16 或 IEEE float32，读到 tag=$tag bits=$bits",
                )
            }
        }
    }
}
