/*
 * Immutable retry settings built through the nested Builder, which starts from two attempts, a
 * 3000 millisecond delay and a backoff factor of three. The class only stores and returns these
 * values and performs no retries itself.
 */
package app.ble.gatt;

import java.util.concurrent.TimeUnit;

public final class RetryPolicy {
   private static final int DEFAULT_MAX_ATTEMPTS = 2;
   private static final int DEFAULT_DELAY = 3000;
   private static final int DEFAULT_BACKOFF_FACTOR = 3;
   private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS;
   private final int delay;
   private final int backoffFactor;
   private final TimeUnit timeUnit;
   private final int maxAttempts;

   /**
    * Private, so instances come only from Builder.build or defaultPolicy; nothing is
    * range-checked, so zero or negative values are kept unchanged.
    */
   private RetryPolicy(int maxAttempts, int delay, int backoffFactor, TimeUnit timeUnit) {
      this.maxAttempts = maxAttempts;
      this.delay = delay;
      this.backoffFactor = backoffFactor;
      this.timeUnit = timeUnit;
   }

   public static RetryPolicy defaultPolicy() {
      return new Builder().build();
   }

   public int getMaxAttempts() {
      return maxAttempts;
   }

   public int getDelay() {
      return delay;
   }

   public int getBackoffFactor() {
      return backoffFactor;
   }

   public TimeUnit getTimeUnit() {
      return timeUnit;
   }

   /**
    * Each setter overwrites one field and returns the same builder so calls chain, and build can
    * be called again for another policy.
    */
   public static final class Builder {
      private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
      private int delay = DEFAULT_DELAY;
      private int backoffFactor = DEFAULT_BACKOFF_FACTOR;
      private TimeUnit timeUnit = DEFAULT_TIME_UNIT;

      public Builder maxAttempts(int maxAttempts) {
         this.maxAttempts = maxAttempts;
         return this;
      }

      public Builder delay(int delay) {
         this.delay = delay;
         return this;
      }

      public Builder backoffFactor(int backoffFactor) {
         this.backoffFactor = backoffFactor;
         return this;
      }

      /**
       * A null unit is accepted and stored as given.
       */
      public Builder timeUnit(TimeUnit timeUnit) {
         this.timeUnit = timeUnit;
         return this;
      }

      public RetryPolicy build() {
         return new RetryPolicy(maxAttempts, delay, backoffFactor, timeUnit);
      }
   }
}
