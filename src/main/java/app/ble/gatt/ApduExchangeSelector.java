/*
 * Chooses the APDU exchange on each call: the legacy flag fixed at construction picks
 * LegacyApduExchange, otherwise ChunkedApduExchange. Each call builds a new exchange with its own
 * frame codec and parsers around the given timers, listener, queue and channel provider.
 */
package app.ble.gatt;

public class ApduExchangeSelector {

    private final boolean legacy;

    public ApduExchangeSelector(boolean legacy) {
        this.legacy = legacy;
    }

    public ApduExchange select(BleTimers timers, ScanEventListener readerEvents, RunnableQueue queue,
                               SecureChannelProvider clock) {
        ApduExchange strategy;
        if (legacy) {
            strategy = new LegacyApduExchange(readerEvents, new ChunkedFrameCodec(), clock, queue, timers,
                    new ScanResultParser(), new AdvertisementParser(), new ScanRecordHandler());
        } else {
            strategy = new ChunkedApduExchange(readerEvents, new ChunkedFrameCodec(), clock, queue, timers,
                    new ScanResultParser(), new AdvertisementParser(), new ScanRecordHandler());
        }
        return strategy;
    }

}
