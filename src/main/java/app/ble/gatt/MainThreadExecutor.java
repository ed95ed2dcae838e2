package app.ble.gatt;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/** A queue on the main thread. {@link #getQueue} hands out one per name until it is shut down. */
public class MainThreadExecutor extends HandlerExecutor {
    private static final Map<String, MainThreadExecutor> QUEUES = new HashMap<>();

    public MainThreadExecutor() {
        super(new Handler(Looper.getMainLooper()));
    }

    public static synchronized RunnableQueue getQueue(String name) {
        MainThreadExecutor queue = QUEUES.get(name);
        if (queue == null || queue.isShutdown()) {
            queue = new MainThreadExecutor();
            QUEUES.put(name, queue);
        }
        return queue;
    }
}
