package app.ble.gatt;

import java.util.List;

public class TaskChain implements Resolvable {
   private final List<Resolvable> steps;

   public TaskChain(List<Resolvable> steps) {
      if (!steps.isEmpty()) {
         this.steps = steps;
      } else {
         throw new IllegalStateException(StringDecoder.decryptWithKey("", (char) (CharCodeD.code() ^ 0x55f0d592), (char) (CharCodeA.first() ^ 0xeaac649), (char) (CharCodeD.code() ^ 0x55f0d5a3)));
      }
   }

   @Override
   public TaskResult resolve() {
      TaskResult result = null;
      for (Resolvable each : steps) {
         if ((result = each.resolve()).isSuccess()) {
            continue;
         }
         break;
      }
      return result;
   }
}
