/*
 * Gives subclasses one Handler-backed queue into which every RunnableQueue method funnels. Each
 * posting variant first checks the volatile shutdown flag and reports false once it is set. A
 * subclass must assign handler before any call.
 */
package app.ble.gatt;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * A queue over an Android {@link Handler}: runnables run one at a time on the handler's thread.
 * {@link #execute} runs at once when already on that thread; once shut down, nothing more is queued.
 */
public abstract class BaseExecutor implements RunnableQueue, Executor {
    protected Handler handler;
    private volatile boolean shutdown;

    @Override
    public boolean post(Runnable runnable) {
        return !shutdown && handler.post(runnable);
    }

    @Override
    public boolean postDelayed(Runnable runnable, long delay) {
        return !shutdown && handler.postDelayed(runnable, delay);
    }

    @Override
    public boolean postAtFront(Runnable runnable) {
        return !shutdown && handler.postAtFrontOfQueue(runnable);
    }

    @Override
    public boolean postAtFrontDelayed(Runnable runnable, long delay) {
        // A delayed front request is queued like an ordinary delayed post, not at the front.
        return postDelayed(runnable, delay);
    }

    @Override
    public boolean submit(Runnable runnable) {
        return post(runnable);
    }

    @Override
    public boolean enqueue(Runnable runnable) {
        return post(runnable);
    }

    @Override
    public boolean dispatch(Runnable command) {
        // The result reports only whether the queue is still running, not whether the command ran
        // or was posted.
        execute(command);
        return !shutdown;
    }

    @Override
    public void execute(Runnable command) {
        if (Looper.myLooper() == handler.getLooper()) {
            if (!shutdown) {
                command.run();
            }
        } else {
            post(command);
        }
    }

    @Override
    public boolean isIdle() {
        return handler.getLooper().getQueue().isIdle();
    }

    @Override
    public boolean cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
        return true;
    }

    @Override
    public boolean hasPending() {
        return !isIdle();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    public void shutdown() {
        // The flag is set before the handler is cleared, so posts that check the flag after this
        // point are refused.
        shutdown = true;
        handler.removeCallbacksAndMessages(null);
    }
}
