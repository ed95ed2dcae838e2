/*
 * Binds a BaseExecutor to the given Android Handler by setting its inherited handler field.
 */
package app.ble.gatt;

import android.os.Handler;

public class HandlerExecutor extends BaseExecutor {
   public HandlerExecutor(Handler handler) {
      this.handler = handler;
   }
}
