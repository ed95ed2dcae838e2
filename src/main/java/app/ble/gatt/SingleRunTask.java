package app.ble.gatt;

import java.util.concurrent.Executor;

public class SingleRunTask implements java.lang.Runnable {

  private final Executor executor;
  private ActionProcessor queue;
  private boolean started = false;

  public SingleRunTask(final ActionProcessor queue, final Executor executor) {
    this.queue = queue;
    this.executor = executor;
  }

  @Override
  public void run() {
    if (!started) {
      final TaskResult taskResult = queue.execute();
      started = true;
      executor.execute(new ResultNotifier(taskResult));
      queue = null;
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
