package app.ble.gatt;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
  Scanner driven by a periodic timer: the timer is restarted with each scan start, cancelled when
  the scan stops, and on each tick a running scan may be renewed.
*/
@TargetApi(Build.VERSION_CODES.N)
public class PeriodicScanManager extends BleScanManager implements TimerCallback<Object> {

    private static final Logger LOG = LoggerFactory.getLogger(PeriodicScanManager.class);

    private static final int TIMEOUT_MS = 60 * 1000;

    private final QueueTimer<Object> timer;

    public PeriodicScanManager(Context context, RunnableQueue queue, ScanEventSink scanEventSink,
                               ScanOptions options) {
        super(context, queue, scanEventSink, options);
        this.timer = new QueueTimer<>(queue, this, TIMEOUT_MS);
    }

    @Override
    public void stopIfActive() {
        timer.cancel();
        super.stopIfActive();
    }

    @Override
    public boolean stopScan() throws SecurityException {
        timer.cancel();
        return super.stopScan();
    }

    @Override
    public boolean startScan() {
        timer.schedule(null); // start/restart the timer
        return super.startScan();
    }

    @Override
    public void accept(Object tag) {
        // renew a running scan that has had no recent results
        if (!hasRecentResults() && isScanning()) {
            renewScan();
        }
    }

    @Override
    public ScanSettings.Builder createSettingsBuilder(int scanMode){
        return super.createSettingsBuilder(scanMode)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
    }
}
