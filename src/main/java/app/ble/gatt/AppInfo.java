/*
 * Supplies two fixed strings, a server base URL and an app name, each built at runtime by
 * StringDecoder.decryptWithKey from XOR-derived key characters.
 */
package app.ble.gatt;

import android.content.Context;

public class AppInfo {
   /**
    * Computed once when the class loads, and serverUrl returns it without using its context
    * argument.
    */
   private static final String SERVER_URL = StringDecoder.decryptWithKey("", (char) (CharKeySource.code() ^ 0xf501292a), (char) (CharCodeD.code() ^ 0x55f0d534), (char) (CharKeySource.code() ^ 0xf5012993));
   private AppInfo() {}

   /** The base URL of the statistics server. */
   public static String serverUrl(Context context) {
      return SERVER_URL;
   }

   public static String getAppName(Context context) {
      // Built again on every call rather than cached, and the context is ignored.
      return StringDecoder.decryptWithKey("", (char) (CharKeySource.code() ^ 0xf501290e), (char) (CharCodeA.first() ^ 0xeaac6db), (char) (CharCodeA.first() ^ 0xeaac60b));
   }
}
