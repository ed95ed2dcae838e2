package app.ble.gatt

import java.io.ByteArrayOutputStream

/**
 * The APDU exchange with a reader over GATT frames. The reader's command comes in frames; once
 * whole, the secure channel answers it and the answer goes back in frames. A CHUNK frame is the
 * reader's end of transaction. The same object is the GATT client's [ConnectionHandler] and the
 * GATT server's [Session]. Its timers report a reader that falls silent to the listener.
 */
abstract class ApduExchange(
    private val listener: ScanEventListener,
    protected val codec: ChunkedFrameCodec,
    private val clock: SecureChannelProvider,
    private val queue: RunnableQueue,
    private val timers: BleTimers
) : ConnectionHandler, Session, SessionTimeouts.Callback<SessionTimer> {

    private val scheduler = SessionTimeouts()
    private val frames = ArrayDeque<ByteArray>()
    private val command = ByteArrayOutputStream()
    private var channel: SecureChannel? = null

    /** The frames that carry an answer. */
    protected abstract fun encode(answer: ByteArray): List<ChunkFrame>

    override fun start(session: BleSession): Boolean = open()

    override fun isAccepted(info: BleDevice): Boolean = open()

    private fun open(): Boolean {
        release()
        // SeosApduReader opens its reader session in lastResponse()
        channel = clock.secureChannel().also { it.lastResponse() }
        scheduler.init(queue, this, timers.connectionTimeout.toLong(), timers.disconnectionTimeout.toLong(),
            timers.apduTimeout.toLong(), timers.apduFragmentTimeout.toLong())
        scheduler.startA()
        return true
    }

    override fun release() {
        channel?.let {
            scheduler.cancelAll()
            it.close()
        }
        channel = null
        frames.clear()
        command.reset()
    }

    override fun onDisconnected() = release()

    override fun hasDataToSend(): Boolean = frames.isNotEmpty()

    override fun nextDataToSend(): ByteArray = frames.removeFirst().also { listener.onFragmentSent(it) }

    override val dataForTransmission: ByteArray
        get() = nextDataToSend()

    override fun markReceived() {
        if (channel != null) scheduler.cancelAll()
    }

    override fun onWriteReceived() = markReceived()

    override fun processData(data: ByteArray) {
        listener.onFragmentReceived(data)
        val frame = codec.decodeFrame(data)
        when (frame.type) {
            ChunkFrame.Type.CHUNK -> {
                scheduler.startB()
                listener.onEndOfTransaction(frame.payload)
            }
            ChunkFrame.Type.FIRST, ChunkFrame.Type.MIDDLE -> {
                command.write(frame.payload)
                scheduler.startD()
            }
            else -> {
                command.write(frame.payload)
                val answer = channel!!.transceive(command.toByteArray())
                command.reset()
                encode(answer).forEach { frames.add(it.toBytes()) }
                scheduler.startC()
            }
        }
    }

    override fun onData(data: ByteArray) = processData(data)

    override fun setMtu(mtu: Int) = codec.setChunkSize(mtu)

    override fun onMtuChanged(mtu: Int) = setMtu(mtu)

    override fun onTimeout(timer: SessionTimer, delay: Long) = listener.onSessionTimeout(timer, delay)
}
