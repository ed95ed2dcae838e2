/*
 * Declares a Runnable task queue with immediate, delayed and front-of-queue posting, cancellation,
 * and idle, pending and shutdown queries, each returning a boolean.
 */
package app.ble.gatt;

public interface RunnableQueue
{
  boolean post(Runnable runnable);

  boolean postDelayed(Runnable runnable, long delay);

  boolean postAtFront(Runnable runnable);

  boolean postAtFrontDelayed(Runnable runnable, long delay);

  boolean submit(Runnable runnable);

  boolean enqueue(Runnable runnable);

  boolean dispatch(Runnable command);

  boolean isIdle();

  boolean cancel(Runnable runnable);

  boolean hasPending();

  boolean isShutdown();
}
