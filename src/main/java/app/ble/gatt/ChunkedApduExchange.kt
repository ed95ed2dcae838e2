package app.ble.gatt

/** Sends each answer split over as many frames as the MTU needs. */
class ChunkedApduExchange(
    listener: ScanEventListener,
    codec: ChunkedFrameCodec,
    clock: SecureChannelProvider,
    queue: RunnableQueue,
    timers: BleTimers,
    resultParser: ScanResultParser,
    advertisementParser: AdvertisementParser,
    recordHandler: ScanRecordHandler
) : ApduExchange(listener, codec, clock, queue, timers) {

    override fun encode(answer: ByteArray): List<ChunkFrame> = codec.encodeChunks(answer)
}
