/*
 * Runs an ActionProcessor at most once and hands its TaskResult to a ResultNotifier on the given
 * executor, so delivery happens on that executor.
 */
package app.ble.gatt;

import java.util.concurrent.Executor;

public class SingleRunTask implements java.lang.Runnable {

  private final Executor executor;
  private ActionProcessor processor;
  private boolean started = false;

  public SingleRunTask(final ActionProcessor processor, final Executor executor) {
    this.processor = processor;
    this.executor = executor;
  }

  @Override
  public void run() {
    if (!started) {
      final TaskResult taskResult = processor.execute();
      // started is set only after execute returns, so if execute throws, the flag stays false and
      // the processor is kept.
      started = true;
      executor.execute(new ResultNotifier(taskResult));
      // Dropping the processor releases it once the result is posted; a later run throws
      // IllegalStateException.
      processor = null;
      return;
    }
    throw new IllegalStateException(StringDecoder.decodeWithThreeKeys("",
        (char) (CharKey9cbc.seed() ^ 0x9cbc94ee),
        (char) (CharKey9cbc.seed() ^ 0x9cbc94fa),
        (char) (CharKeyEaac.seed() ^ 0xeaac609)));
  }

  public boolean isStarted() {
    return started;
  }
}
