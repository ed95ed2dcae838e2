/*
 * Parses an authentication command's data once into a map from tag to value, then answers lookups
 * and presence checks by tag.
 */
package app.ble.gatt;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The top-level BER-TLV objects of an authentication command's data, by tag. */
public final class SeosTlv {
    public static final SeosTag PRIMARY_TAG = new SeosTag(0x81);
    public static final SeosTag CHALLENGE_ALT_TAG = new SeosTag(0x82);
    public static final SeosTag ECC_ALT_TAG = new SeosTag(0x85);

    private final Map<SeosTag, byte[]> values = new HashMap<>();

    private SeosTlv() {
    }

    public static SeosTlv parse(byte[] data) throws IOException {
        SeosTlv tlv = new SeosTlv();
        SeosInputStream input = new SeosInputStream(data);
        // Only top-level objects are read; a repeated tag keeps its last value, and empty data
        // gives an empty map.
        for (SeosObject object = input.readObject(); object != null; object = input.readObject()) {
            tlv.values.put(object.seosTag(), object.seosData());
        }
        return tlv;
    }

    public boolean hasTag(SeosTag tag) {
        return values.containsKey(tag);
    }

    public byte[] valueFor(SeosTag tag) {
        // Returns null for a tag that was not present.
        return values.get(tag);
    }
}
