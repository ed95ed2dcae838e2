/*
 * Wraps two integer codes as a COMPONENT_CODES error. The constructor passes each code to the
 * ErrorInfo base as a labelled key-value pair, and also keeps it in a field so callers can read it
 * back through typed getters.
 */
package app.ble.gatt;

import kotlin.TuplesKt;

public final class ComponentCodes extends ErrorInfo {
    private final int firstCode;
    private final int secondCode;

    public ComponentCodes(int mainValue, int subValue) {
        // Each pair is built with Kotlin's TuplesKt.to, labelled with a string computed when the
        // constructor runs.
        super(ErrorKeys.Category.COMPONENT_CODES, TuplesKt.to(StringDecoder.decryptWithKey("", (char) (CharCodeB.seed() ^ 0x55f0d549), (char) (EntryNode.seed() ^ 0xeaac69d), (char) (EntryNode.seed() ^ 0xeaac60f)), mainValue), TuplesKt.to(StringDecoder.decryptStringIntern("", (char) (EntryNode.seed() ^ 0xeaac66c), (char) (CharKeySource.seed() ^ 0xf5012993)), subValue));
        this.firstCode = mainValue;
        this.secondCode = subValue;
    }

    public final int getFirstCode() {
        return this.firstCode;
    }

    public final int getSecondCode() {
        return this.secondCode;
    }
}
