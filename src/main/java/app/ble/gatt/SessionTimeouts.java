/*
 * Runs four session timers on one RunnableQueue and sends each expiry to a single Callback with
 * the timer's key and delay. init must run before any start or cancel, because it sets the
 * callback and creates the timers. Starting a timer that is running throws, and cancelling an idle
 * one does nothing.
 */
package app.ble.gatt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is the TimerCallback of all four QueueTimers, so accept() receives each expiry.
 */
public class SessionTimeouts implements TimerCallback<TaskSpec<SessionTimer>> {
   private static final Logger LOG = LoggerFactory.getLogger(SessionTimeouts.class);


   private QueueTimer<TaskSpec<SessionTimer>> timerD;
   private QueueTimer<TaskSpec<SessionTimer>> timerC;


   private QueueTimer<TaskSpec<SessionTimer>> timerA;
   private QueueTimer<TaskSpec<SessionTimer>> timerB;

   private Callback<SessionTimer> callback;

   public interface Callback<T> {
      void onTimeout(T key, long delay);
   }

   /**
    * Schedules a TaskSpec of the key and the timer's interval when the timer is idle; otherwise it
    * throws a GattException that starts with the key's name.
    */
   private static void scheduleIfIdle(QueueTimer<TaskSpec<SessionTimer>> scheduler, SessionTimer key) {
      if (!scheduler.isRunning()) {
         TaskSpec<SessionTimer> job = new TaskSpec<>(key, scheduler.getInterval());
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

   private static void cancelIfRunning(QueueTimer<TaskSpec<SessionTimer>> scheduler, SessionTimer key) {
      if (scheduler.isRunning()) {
         String name = key.name;
         scheduler.cancel();
      }
   }

   public SessionTimeouts() {

   }

   /**
    * Each timer gets its own timeout and shares the queue and this instance as callback.
    */
   public void init(RunnableQueue queue, Callback<SessionTimer> callback, long timeoutA, long timeoutB, long timeoutC, long timeoutD) {
      this.callback = callback;
      timerA = new QueueTimer<>(queue, this, timeoutA, true);
      timerB = new QueueTimer<>(queue, this, timeoutB, true);
      timerC = new QueueTimer<>(queue, this, timeoutC, true);
      timerD = new QueueTimer<>(queue, this, timeoutD, true);
   }

   /**
    * The start and cancel methods lock this instance, so the isRunning check and the schedule or
    * cancel that follows act as one step.
    */
   public synchronized void startC() {
      scheduleIfIdle(timerC, SessionTimer.KEY_C);
   }

   public synchronized void startD() {
      scheduleIfIdle(timerD, SessionTimer.KEY_D);
   }


   public synchronized void startA() {
      scheduleIfIdle(timerA, SessionTimer.KEY_A);
   }

   public synchronized void startB() {
      scheduleIfIdle(timerB, SessionTimer.KEY_B);
   }

   public synchronized void cancelC() {
      cancelIfRunning(timerC, SessionTimer.KEY_C);
   }

   public synchronized void cancelD() {
      cancelIfRunning(timerD, SessionTimer.KEY_D);
   }

   public synchronized void cancelA() {
      cancelIfRunning(timerA, SessionTimer.KEY_A);
   }

   public synchronized void cancelB() {
      cancelIfRunning(timerB, SessionTimer.KEY_B);
   }

   public void cancelAll() {
      cancelC();
      cancelD();
      cancelA();
      cancelB();
   }

   @Override
   public void accept(TaskSpec<SessionTimer> result) {
      // The delay passed on is the interval that scheduleIfIdle put into the job.
      callback.onTimeout(result.getKey(), result.getDelay());
   }

}
