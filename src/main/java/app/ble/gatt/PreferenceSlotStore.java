/*
 * Remembers in SharedPreferences the last entry built from a prefix and an int value, and rewrites
 * it only when the new entry differs from the stored one.
 */
package app.ble.gatt;

import android.content.SharedPreferences;

public class PreferenceSlotStore {
    private static final String STORE_LABEL = StringDecoder.decryptStringIntern("",
            (char) (CharSaltSource.value() ^ 0x55f0d548),
            (char) (CharSaltSource.value() ^ 0x55f0d5ab));
    private final String prefix;
    private final SharedPreferences preferences;

    public PreferenceSlotStore(String prefix, SharedPreferences preferences) {
        this.prefix = prefix;
        this.preferences = preferences;
    }

    /**
     * Joins prefix and value with a bar, so prefix "door" and value 7 give "door|7".
     */
    private String buildEntry(int value) {
        return prefix + '|' + value;
    }

    /**
     * Stores the entry for the given value unless it is already the stored one.
     *
     * @return true if a new entry was written
     */
    public boolean updateIfChanged(int value) {
        String entry;
        // Reads the stored entry with an empty default; since every built entry holds a bar, a
        // missing preference never matches and the first call writes.
        if (!preferences.getString(StringDecoder.decryptWithKey("",
                (char) (CharMaskSource.value() ^ 0xeaac683),
                (char) (CharSeedSource.value() ^ 0x9cbc94ea),
                (char) (CharKeySource.value() ^ 0xf5012992)), "")
                .equals(entry = buildEntry(value))) {
            // commit() writes synchronously before true is returned; its own boolean result is
            // ignored.
            preferences.edit()
                    .putString(StringDecoder.decryptStringIntern("",
                    (char) (CharSaltSource.value() ^ 0x55f0d599),
                    (char) (CharMaskSource.value() ^ 0xeaac60d)), entry).commit();
            return true;
        }
        return false;
    }
}
