/*
 * Runs a list of ActionProcessor steps in order, stopping at the first result that is not a
 * success and returning it, or the last result when every step succeeds.
 */
package app.ble.gatt;

import java.util.List;

public class TaskChain implements ActionProcessor {
   private final List<ActionProcessor> steps;

   public TaskChain(List<ActionProcessor> steps) {
      // Rejecting an empty list keeps execute from returning null.
      if (!steps.isEmpty()) {
         this.steps = steps;
      } else {
         throw new IllegalStateException(StringDecoder.decryptWithKey("", (char) (CharCodeD.code() ^ 0x55f0d592), (char) (CharCodeA.first() ^ 0xeaac649), (char) (CharCodeD.code() ^ 0x55f0d5a3)));
      }
   }

   @Override
   public TaskResult execute() {
      TaskResult result = null;
      for (ActionProcessor each : steps) {
         if ((result = each.execute()).isSuccess()) {
            continue;
         }
         break;
      }
      return result;
   }
}
