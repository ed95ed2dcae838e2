/*
 * Runs a callable and reschedules itself on the given scheduler until the callable reports
 * completion or the attempt limit is passed. The caller must run or submit the first attempt,
 * because run only schedules the later ones. The delay starts at the policy's delay and is
 * multiplied by the backoff factor after each reschedule. Completion goes through FutureTask.set,
 * so get() yields the final RetryResult. Any non-null status is sent to a ResultNotifier on the
 * scheduler.
 */
package app.ble.gatt;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task that reschedules itself according to a {@link RetryPolicy}.
 */
public class RetryingScheduledTask extends FutureTask<RetryingScheduledTask.RetryResult> {
    private static final Logger LOG = LoggerFactory.getLogger(RetryingScheduledTask.class);
    /**
     * Used when the callable throws. It counts as "not done" and carries no status to dispatch.
     */
    public final static RetryResult NO_RESULT = new RetryResult(false, null);

    public static class RetryResult {
        public final boolean retry;
        public final TaskResult status;

        public RetryResult(boolean retry, TaskResult status) {
            this.retry = retry;
            this.status = status;
        }
    }

    private final ScheduledExecutorService scheduler;
    private final RetryPolicy retryPolicy;
    private final Callable<RetryResult> task;
    private int currentDelay;
    private int attempts = 0;

    public RetryingScheduledTask(final ScheduledExecutorService scheduler, final Callable<RetryResult> progressNotifyingTask, final RetryPolicy retryPolicy) {
        super(progressNotifyingTask);
        this.task = progressNotifyingTask;
        this.scheduler = scheduler;
        this.retryPolicy = retryPolicy;
        currentDelay = retryPolicy.getDelay();
    }

    private void scheduleNext() {
        // The delay is multiplied after scheduling, so the waits run d, d·f, d·f², and so on.
        scheduler.schedule(this, currentDelay, retryPolicy.getTimeUnit());
        currentDelay = currentDelay * retryPolicy.getBackoffFactor();
    }

    private void dispatchStatus(TaskResult failureResult) {
        if (failureResult != null) {
            // Notification runs on the scheduler, not inline on the thread that runs the attempt.
            scheduler.execute(new ResultNotifier(failureResult));
        }
    }

    @Override
    public void run() {
        RetryResult result = NO_RESULT;
        try {
            result = task.call();
        } catch (Exception e) {
            // a failed call counts as an unsuccessful attempt
            LOG.warn("Attempt failed", e);
        }

        // Here retry == false means "not finished". Only these results increase attempts. With
        // maxAttempts 2, the third such result ends the task, so up to maxAttempts + 1 runs occur.
        if(!result.retry) {
            if (++attempts > retryPolicy.getMaxAttempts()) {
                dispatchStatus(result.status);
                set(result);
            } else {
                scheduleNext();
            }
        } else {
            // retry == true ends the task at once, whatever the attempt count.
            dispatchStatus(result.status);
            set(result);
        }
    }
}
