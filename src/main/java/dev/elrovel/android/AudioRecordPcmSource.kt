/*
 * Wraps an AudioRecord that is already recording as a PcmSource. open() builds it at 48 kHz mono
 * float, checks it and starts it; read pulls samples in blocking mode; close() stops and releases
 * it. setRouteListener keeps at most one routing listener, and each listener gets its own
 * RouteDelivery. Swapping or closing first tears down the previous callback and delivery under the
 * object's monitor. routeOf and inputRouteOf turn a platform input device into an InputRoute, with
 * a built-in-mic flag and a product name.
 */
package dev.elrovel.android

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioRouting
import android.media.MediaRecorder

import dev.elrovel.core.InputRoute
import dev.elrovel.core.PcmSource
import dev.elrovel.core.RouteDelivery

/**
 * [PcmSource] 的 Android 实现：`AudioRecord` @48k/单声道/float。`open()`
 * 返回的实例已在录音 —— [close] 先停再释放。
 */
class AudioRecordPcmSource private constructor(private val rec: AudioRecord) : PcmSource {
    /**
     * delivery and routeCallback are only read or replaced while holding this object's monitor;
     * closed is set once by close() and checked there before registering.
     */
    private var delivery: RouteDelivery? = null
    private var routeCallback: AudioRouting.OnRoutingChangedListener? = null
    private var closed = false

    /**
     * Blocks until n floats are read into buf from index 0; AudioRecord returns the count read or
     * a negative error code, which is passed through unchanged.
     */
    override fun read(buf: FloatArray, n: Int): Int = rec.read(buf, 0, n, AudioRecord.READ_BLOCKING)

    override fun setRouteListener(listener: ((InputRoute) -> Unit)?) {
        // Listener swap and registration happen under this object's monitor.
        val activeDelivery = synchronized(this) {
            routeCallback?.let { callback -> runCatching { rec.removeOnRoutingChangedListener(callback) } }
            routeCallback = null
            delivery?.close()
            delivery = null

            listener?.let { route ->
                if (closed) return@synchronized null
                val nextDelivery = RouteDelivery(route)
                delivery = nextDelivery
                val callback = AudioRouting.OnRoutingChangedListener { routing ->
                    // Each routing change delivers the current route through this listener's own delivery.
                    nextDelivery.deliver { routeOf(runCatching { routing.routedDevice }.getOrNull()) }
                }
                // A failed registration is swallowed: the delivery stays active and still gets the
                // initial route once, but no later routing changes.
                val registered = runCatching {
                    rec.addOnRoutingChangedListener(callback, null)
                }.isSuccess
                if (registered) routeCallback = callback
                nextDelivery
            }
        }
        // The initial route is delivered outside the monitor so a slow listener
        // does not block close() or listener replacement.
        activeDelivery?.deliver { routeOf(runCatching { rec.routedDevice }.getOrNull()) }
    }

    override fun close() {
        synchronized(this) {
            closed = true
            routeCallback?.let { callback -> runCatching { rec.removeOnRoutingChangedListener(callback) } }
            routeCallback = null
            delivery?.close()
            delivery = null
        }
        runCatching { rec.stop() } // 没在录/已释放时忽略，close 必须幂等安全
        runCatching { rec.release() }
    }

    companion object {
        /** @throws IllegalStateException 设备不支持或没有 RECORD_AUDIO 权限 */
        fun open(): AudioRecordPcmSource {
            val min = AudioRecord.getMinBufferSize(
                PcmSource.SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT,
            )
            // getMinBufferSize returns zero or a negative error code when this rate, channel and
            // encoding combination is unsupported.
            check(min > 0) { "AudioRecord 不支持 48k/mono/float（getMinBufferSize=$min）" }
            val rec = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                PcmSource.SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT,
                min * 4,
            )
            // An uninitialized instance is released before throwing so its native resources are
            // not held.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                rec.release()
                throw IllegalStateException("AudioRecord 初始化失败（多半是没有 RECORD_AUDIO 权限）")
            }
            try {
                rec.startRecording()
            } catch (e: Throwable) {
                runCatching { rec.release() } // 别漏一个占着麦克风的 AudioRecord
                throw e
            }
            return AudioRecordPcmSource(rec)
        }
    }
}

/** Nullable platform device in, [InputRoute] out. */
fun routeOf(device: AudioDeviceInfo?): InputRoute? =
    device?.let { inputRouteOf(it.type, it.productName) }

/**
 * A null product name becomes an empty string; the first field is true only when type equals
 * TYPE_BUILTIN_MIC.
 */
fun inputRouteOf(type: Int, productName: CharSequence?): InputRoute =
    InputRoute(type == AudioDeviceInfo.TYPE_BUILTIN_MIC, productName?.toString() ?: "")
