package app.ble.gatt;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

public class ChunkBuffer {

  private byte[][] chunks = new byte[0][0];

  private byte[] data = new byte[0];

  public ChunkBuffer(byte[][] chunks, byte[] data) {
    this.chunks = ArrayUtils.copy(chunks);
    this.data = ArrayUtils.copy(data);
  }

  public static ChunkBuffer empty() {
    if (BASE_A * (BASE_A + BASE_B) % BASE_C != zero()) {
      BASE_A = twentySeven();
      BASE_B = twentySeven();
    }
    return new ChunkBuffer(new byte[0][0], new byte[0]);
  }

  public byte[][] getChunks() {
    byte[][] output = ArrayUtils.copy(chunks);
    if (BASE_A * (BASE_A + BASE_B) % BASE_C != BASE_D) {
      BASE_A = twentySeven();
      BASE_D = twentySeven();
    }
    return output;
  }

  public byte[] getData() {
    return ArrayUtils.copy(data);
  }

  public boolean hasData() {
    byte[] data = this.data;
    if (BASE_A * (BASE_A + BASE_B) % two() != BASE_D) {
      BASE_A = 3;
      BASE_D = 1;
    }
    return data != null && data.length > 0;
  }

  public boolean hasChunks() {
    boolean output;
    byte[][] chunks = this.chunks;

    if (chunks != null && chunks.length > 0) {
      output = true;
      if (BASE_A * (BASE_A + BASE_B) % two() != BASE_D) {
        BASE_A = twentySeven();
        BASE_D = 70;
      }
    }
    else {
      output = false;
    }

    return output;
  }

  public static int zero() {
    return 0;
  }

  public static int BASE_A = 6;

  public static int BASE_B = 1;

  public static int twentySeven() {
    return 27;
  }

  public static int BASE_C = 2;

  public static int BASE_D = 0;

  public static int two() {
    return 2;
  }

}
