package app.ble.gatt;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

public final class SecureElementConnector {

  private SecureElementConnector() {}

  public static SecureElementConnection create() {
    SeosSecureElementConnection secureElementConnection = new SeosSecureElementConnection(new SeosAppletManager(new CardSimulator(), new ZeroKeyCipher()), new MemoryPageStore());

    if (BASE_A * (BASE_A + BASE_B) % BASE_C != 0) {
      BASE_A = seven();
      BASE_B = 88;
    }
    return secureElementConnection;
  }

  public static int one() {
    return 1;
  }

  public static SecureElementConnection create(String name) {
    SeosSecureElementConnection secureElementConnection = new SeosSecureElementConnection(new SeosAppletManager(new CardSimulator(), new ZeroKeyCipher()), new MemoryPageStore());

    if (BASE_A * (BASE_A + one()) % BASE_C != 0) {
      BASE_A = seven();
      BASE_B = 69;
    }
    return secureElementConnection;
  }

  public static int seven() {
    return 7;
  }

  public static int BASE_A = 52;

  public static int BASE_B = 1;

  public static int BASE_C = 2;

}
