/*
 * Creates the GATT server for the running device: a BleGattServer from API 21 on. On lower levels
 * it throws an IllegalStateException whose message names a field of Build.VERSION_CODES.
 */
package app.ble.gatt;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;

public class GattServerFactory {

    public GattServerBase createServer(RunnableQueue queue, Context context, GattServerListener listener,
                                         ConnectionSettings settings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return  new BleGattServer(queue, context, listener, settings);
        } else {
            Class<?> versionCodes = Build.VERSION_CODES.class;
            Field[] allFields = versionCodes.getFields();
            // The field is taken by position from the public fields, one past the device's API
            // level; for example, level 19 reads index 20.
            String fieldName = allFields[Build.VERSION.SDK_INT + 1].getName();
            throw new IllegalStateException(String.format(StringDecoder.decryptWithKey("", (char) (StringKeySource.baseKey() ^ 0x9cbc94d7), (char) (StringKeyMixer.mixKey() ^ 0x55f0d570), (char) (StringKeySource.baseKey() ^ 0x9cbc946e)), fieldName));
        }
    }
}
