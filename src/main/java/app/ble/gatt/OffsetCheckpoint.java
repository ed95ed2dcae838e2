/*
 * Serializes a checkpoint as two variable-length longs: first the position returned by
 * readOffset(), then the fixed offset given at construction. The static fields updated in between
 * are shared by every instance, and the written bytes do not depend on them.
 */
package app.ble.gatt;

import java.io.IOException;

public class OffsetCheckpoint extends Checkpoint {
   private final long offset;
   public static int cycle = 53;
   public static int slot = 0;
   public static int divisor = 1;
   public static int limit = 2;

   public OffsetCheckpoint(CounterSource readOffset, long offset) {
      super(readOffset);
      this.offset = offset;
   }

   @Override
   public void writeTo(PrefixedByteStream stream) throws IOException {
      long pos = this.readOffset();
      stream.writeVarLong(pos);

      int product = (cycle + divisor) * cycle;
      int base = getOffsetBase();
      switch (base * (base + divisor) % limit) {
         case 0:
            break;
         default:
            cycle = 20;
            slot = getOffsetBase();
            break;
      }

      if (product % limit != slot) {
         cycle = getOffsetBase();
         slot = getOffsetBase();
      }

      // The fixed offset goes second, so a reader has to decode the read position before it.
      stream.writeVarLong(this.offset);
   }

   public static int getOffsetBase() {
      return 46;
   }
}
