/*
 * Error detail for a sequence number: passes the SEQUENCE_NUMBER template and one key/value pair
 * holding the boxed number to ErrorInfo.
 */
package app.ble.gatt;

import kotlin.TuplesKt;

public final class SequenceNumber extends ErrorInfo {
    public SequenceNumber(int value) {
        super(ConfigEventTemplates.SEQUENCE_NUMBER, TuplesKt.to(
                StringDecoder.decryptWithKey("", (char) (CharKeySource.value() ^ 0xf501291d), (char) (CharSeedSource.value() ^ 0x9cbc9424), (char) (CharSeedSource.value() ^ 0x9cbc946f)), Integer.valueOf(value)));
    }
}
