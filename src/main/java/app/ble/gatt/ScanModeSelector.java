package app.ble.gatt;

public class ScanModeSelector {

    private final boolean legacy;

    public ScanModeSelector(boolean legacy) {
        this.legacy = legacy;
    }

    public ScanStrategy select(BleTimers timers, ScanEventListener readerEvents, RunnableQueue queue,
                               SecureChannelProvider clock) {
        ScanStrategy strategy;
        if (legacy) {
            strategy = new LegacyScanStrategy(readerEvents, new ChunkedFrameCodec(), clock, queue, timers,
                    new ScanResultParser(), new AdvertisementParser(), new ScanRecordHandler());
        } else {
            strategy = new NativeScanStrategy(readerEvents, new ChunkedFrameCodec(), clock, queue, timers,
                    new ScanResultParser(), new AdvertisementParser(), new ScanRecordHandler());
        }
        return strategy;
    }

}
