package app.ble.gatt

/** Sends each answer in one CHUNK frame, after an APDU header byte; it must fit one frame. */
class LegacyApduExchange(
    listener: ScanEventListener,
    codec: ChunkedFrameCodec,
    clock: SecureChannelProvider,
    queue: RunnableQueue,
    timers: BleTimers,
    resultParser: ScanResultParser,
    advertisementParser: AdvertisementParser,
    recordHandler: ScanRecordHandler
) : ApduExchange(listener, codec, clock, queue, timers) {

    override fun encode(answer: ByteArray): List<ChunkFrame> = codec.chunkMessage(ApduMessage(APDU_HEADER, answer))

    private companion object {
        const val APDU_HEADER: Byte = 0
    }
}
