package app.ble.gatt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskScheduler implements TimerCallback<TaskSpec<Levels>> {
   private static final Logger LOG = LoggerFactory.getLogger(TaskScheduler.class);


   private CleanupScheduler<TaskSpec<Levels>> timerD;
   private CleanupScheduler<TaskSpec<Levels>> timerC;


   private CleanupScheduler<TaskSpec<Levels>> timerA;
   private CleanupScheduler<TaskSpec<Levels>> timerB;

   private Callback<Levels> callback;

   public interface Callback<T> {
      void onTimeout(T key, long delay);
   }

   private static void scheduleIfIdle(CleanupScheduler<TaskSpec<Levels>> scheduler, Levels key) {
      if (!scheduler.isRunning()) {
         TaskSpec<Levels> job = new TaskSpec<>(key, scheduler.getInterval());
         // collected but never used
         Object[] details = new Object[3];
         details[0] = key.name;
         details[1] = job.hashCode();
         details[2] = scheduler.getInterval();
         scheduler.schedule(job);
      } else {
         throw new GattException(key.name + StringDecoder.decryptWithKey("", (char) (CharCodeOne.code() ^ 0x9cbc94b1), (char) (CharCodeD.code() ^ 0x55f0d52f), (char) (CharCodeA.first() ^ 0xeaac60b)), true);
      }
   }

   private static void cancelIfRunning(CleanupScheduler<TaskSpec<Levels>> scheduler, Levels key) {
      if (scheduler.isRunning()) {
         String name = key.name;
         scheduler.cancel();
      }
   }

   public TaskScheduler() {

   }

   public void init(RunnableQueue options, Callback<Levels> callback, long timeoutA, long timeoutB, long timeoutC, long timeoutD) {
      this.callback = callback;
      timerA = new CleanupScheduler<>(options, this, timeoutA, true);
      timerB = new CleanupScheduler<>(options, this, timeoutB, true);
      timerC = new CleanupScheduler<>(options, this, timeoutC, true);
      timerD = new CleanupScheduler<>(options, this, timeoutD, true);
   }

   public synchronized void startC() {
      scheduleIfIdle(timerC, Levels.KEY_C);
   }

   public synchronized void startD() {
      scheduleIfIdle(timerD, Levels.KEY_D);
   }


   public synchronized void startA() {
      scheduleIfIdle(timerA, Levels.KEY_A);
   }

   public synchronized void startB() {
      scheduleIfIdle(timerB, Levels.KEY_B);
   }

   public synchronized void cancelC() {
      cancelIfRunning(timerC, Levels.KEY_C);
   }

   public synchronized void cancelD() {
      cancelIfRunning(timerD, Levels.KEY_D);
   }

   public synchronized void cancelA() {
      cancelIfRunning(timerA, Levels.KEY_A);
   }

   public synchronized void cancelB() {
      cancelIfRunning(timerB, Levels.KEY_B);
   }

   public void cancelAll() {
      cancelC();
      cancelD();
      cancelA();
      cancelB();
   }

   @Override
   public void accept(TaskSpec<Levels> result) {
      callback.onTimeout(result.getKey(), result.getDelay());
   }

}
