package dev.elrovel.core

import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Soniox 实时转写的 WebSocket 协议实现。
 *
 * 这个类只管三件事：
 * 1. 把别人塞进来的 PCM 字节块照着发给服务器；
 * 2. 把服务器回来的 JSON 解码成 SonioxMessage 对象，顺序放着；
 * 3. 在 socket 出问题的时候别悄悄咽下去，扔进队列里也让调用方知道。
 */
class SonioxStreamClient(
    private val endpoint: String = SonioxSessionConfig.STREAMING_ENDPOINT,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)   // 读超时为 0：不设读超时
        .build(),
) {

    private var ws: WebSocket? = null
    @Volatile private var queue = LinkedBlockingQueue<Any>()   // 队列里装的不只 SonioxMessage，还有哨兵对象
    private val bytesSent = AtomicLong()
    private val tokensReceived = AtomicLong()

    // —— 流末尾的两种结局，哨兵对象，不是真消息
    private object EndOfStream                                         // 干净关闭
    class StreamFailure(val reason: Throwable, val response: Response?) : Exception(reason)

    // —— 对外可见的计数器
    val audioBytesSent: Long get() = bytesSent.get()
    val tokenCount: Long get() = tokensReceived.get()

    /**
     * 连上后先发配置 JSON。准备好就返回，之后音频进 [sendAudio]、
     * 结果从 [poll] 取。openTimeoutMs 是等连接握手完的上限，到点还没连上就抛 IllegalStateException。
     */
    fun start(config: SonioxSessionConfig, openTimeoutMs: Long = 10_000) {
        check(ws == null) { "这条连接已经开过了" }
        val ready = CountDownLatch(1)
        // Each connection gets a fresh queue that its listener alone fills, so a closed earlier
        // socket's leftovers and late end marker never reach this one's poll.
        val queue = LinkedBlockingQueue<Any>().also { this.queue = it }
        val req = Request.Builder().url(endpoint).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The config goes out before the latch opens, so it always precedes any audio sent
                // after start returns.
                webSocket.send(config.toWireJson())
                ready.countDown()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = SonioxMessage.parse(text)
                // Tokens are counted on arrival, so tokenCount includes messages not yet polled.
                tokensReceived.addAndGet(msg.tokens.size.toLong())
                queue.put(msg)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering with 1000 completes the close handshake, and the marker makes poll
                // return null.
                webSocket.close(1000, null)
                queue.put(EndOfStream)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                queue.put(StreamFailure(t, response))
                ready.countDown()   // 连不上也得叫醒等着的人，别让 start() 一直等到超时
            }
        })
        /**
         * A failed handshake also opens the latch, so start can return normally and the failure
         * then surfaces from the next poll.
         */
        if (!ready.await(openTimeoutMs, TimeUnit.MILLISECONDS)) {
            // The pending socket is cancelled and cleared, so it cannot connect later and the
            // client can be started again.
            ws?.cancel()
            ws = null
            error("WebSocket ${openTimeoutMs}ms 内没连上：$endpoint")
        }
    }

    /** 发一块 PCM；发送成功才计入已发字节数。还没 start 就抛 IllegalStateException。 */
    fun sendAudio(pcm: ByteArray) {
        // Empty chunks are dropped because an empty frame tells the server the audio is finished.
        if (pcm.isEmpty()) return
        val ws = this.ws ?: error("还没 start")
        // OkHttp returns false once the socket is closing or its outgoing buffer is full; those
        // bytes are not counted.
        if (ws.send(pcm.toByteString())) {
            bytesSent.addAndGet(pcm.size.toLong())
        }
    }

    /** 告诉服务器“音频发完了”——发一个空帧。 */
    fun finishAudio() {
        ws?.send(ByteString.EMPTY)
    }

    /**
     * 取下一条结果。流正常结束（服务器关干净了）或等了 timeoutMs 还没动静时返回 null；
     * 连接炸了就把原因重新抛出来。
     */
    fun poll(timeoutMs: Long = 5_000): SonioxMessage? = when (val item = queue.poll(timeoutMs, TimeUnit.MILLISECONDS)) {
        null -> null
        EndOfStream -> null
        is StreamFailure -> throw item
        is SonioxMessage -> item
        else -> error("队列里出现了预期之外的东西：$item")
    }

    /** 关掉连接；之后再 [sendAudio] 会当作还没 start。 */
    fun close() {
        ws?.close(1000, "bye")
        ws = null
    }
}
