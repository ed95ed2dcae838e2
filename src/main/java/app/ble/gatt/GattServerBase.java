/*
 * Base of a GATT server whose start and stop run as tasks on a shared RunnableQueue, while
 * subclasses supply the start, stop, drop and notify work. A start is queued only while Bluetooth
 * LE is enabled. A stop first withdraws any start still waiting, so a restart is a stop followed
 * by a fresh start.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GattServerBase {

    private static final Logger LOG = LoggerFactory.getLogger(GattServerBase.class);

    private final Runnable startRunnable;
    private final Runnable stopRunnable;
    private final RunnableQueue queue;
    private final GattServerListener stateHandler;
    private final ConnectionSettings settings;

    private final Context context;

    public GattServerBase(RunnableQueue queue, Context context, GattServerListener stateHandler,
                           ConnectionSettings settings) {

        this.queue = queue;
        this.context = context;
        this.stateHandler = stateHandler;
        this.settings = settings;
        // The method references are made once and kept, so that cancel is handed the very object
        // that scheduleStart posted; a fresh reference made on each call would be a different
        // object.
        startRunnable = this::startServer;
        stopRunnable = this::stopServer;
    }

    public void scheduleStart() {
        // With BLE off, nothing is queued and the state handler is not told.
        if (!BleSupportHelper.isBleEnabled(context)) {
            return;
        }
        queue.postAtFrontDelayed(startRunnable, 0);
    }

    public void cancelScheduledTasks() {
        // Cancelling the waiting start before queuing the stop keeps a start that is still pending
        // from running after the stop.
        queue.cancel(startRunnable);
        queue.enqueue(stopRunnable);
    }

    public abstract boolean startServer();

    public abstract boolean stopServer();

    public abstract void dropConnection(boolean restart);

    public abstract boolean notifyDevice(String address, byte[] data);

    public void requestStart() {
        scheduleStart();
    }

    public void requestStop() {
        cancelScheduledTasks();
    }

    public void restartScan() {
        cancelScheduledTasks();
        scheduleStart();
    }

    public RunnableQueue getQueue() {
        return queue;
    }

    public GattServerListener getStateHandler() {
        return stateHandler;
    }

    public Context getContext() {
        return context;
    }

    public ConnectionSettings getSettings() {
        return settings;
    }

    public BluetoothManager getBluetoothManager() {
        // The service name is computed on each call, and the service returned is cast to
        // BluetoothManager.
        return (BluetoothManager) context.getSystemService(StringDecoder.decryptWithKey("", (char) (StringKeyTable.primaryKey() ^ 0xeaac604), (char) (StringKeyTable.primaryKey() ^ 0xeaac67f), (char) (StringKeySource.baseKey() ^ 0x9cbc946c)));
    }
}
