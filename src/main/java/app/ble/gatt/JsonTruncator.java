package app.ble.gatt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class responsible for truncating a JSON object to a specified maximum length.
 *
 * This class extends {@link JsonFilterBase} and ensures the encoded size of the JSON
 * string does not exceed a predefined limit. While the object exceeds the limit, the
 * longest value is shortened or, if that is not enough, removed.
 */
public class JsonTruncator extends JsonFilterBase {

    /** The maximum allowed encoded size of the JSON string. */
    public static final int MAX_LENGTH = 8000;

    /**
     * Constructor for JsonTruncator.
     *
     * @param context The context passed on to {@link JsonFilterBase}.
     * @param originalObject The original JSON object to be truncated.
     * @throws JSONException If any JSON exception occurs during processing.
     */
    public JsonTruncator(JsonFilterContext context, JSONObject originalObject) throws JSONException {
        super(context, StringDecoder.decryptStringIntern("I\\[]YX0NbP6ZW_Xh", (char) (CharCodeOne.codeA() ^ 0x9cbc9408), (char) (CharSourceD.codeB() ^ 0x55f0d5a3)), truncateJson(originalObject));
    }

    /**
     * Truncates the given JSON object to ensure its encoded size does not exceed the limit.
     *
     * This method repeatedly finds the longest value within the JSON object and shortens it
     * by the excess bytes, or removes its key when the value has no more bytes than the excess.
     *
     * @param originalObject The original JSON object to be truncated.
     * @return The truncated JSON string.
     * @throws JSONException If any JSON exception occurs during processing.
     */
    private static String truncateJson(JSONObject originalObject) throws JSONException {
        // Parse a copy from the serialized form so the put/remove calls below never change the
        // caller's object.
        JSONObject workObject = new JSONObject(originalObject.toString());
        String textWorkString = workObject.toString();
        // Each pass shortens or removes one value, so the loop ends once the encoded size is at
        // most MAX_LENGTH.
        while (PrefixedByteStream.encodedSize(textWorkString) > MAX_LENGTH) {
            int longestLength = 0;
            int longestIndex = 0;
            for (int i = 0; i < workObject.names().length(); i++) {
                // Values are compared by their string form, so nested objects count by their full
                // text; on ties the first key wins.
                String valueText = workObject.get(workObject.names().get(i).toString()).toString();
                if (valueText.length() > longestLength) {
                    longestLength = valueText.length();
                    longestIndex = i;
                }
            }
            String key = workObject.names().get(longestIndex).toString();
            String value = workObject.get(key).toString();

            // Example: an encoded size of 8300 gives 300, so a 1000-character longest value is cut
            // to 700 characters.
            int maxCorrection = PrefixedByteStream.encodedSize(textWorkString) - MAX_LENGTH;
            int valueBytes = value.getBytes().length;
            // A value of no more bytes than the excess is dropped with its key; a longer one loses
            // about as many characters as make up the excess (one a byte for ASCII).
            if (maxCorrection < valueBytes) {
                int cutLength = (int) Math.ceil((double) maxCorrection * value.length() / valueBytes);
                workObject.put(key, value.substring(0, value.length() - cutLength));
            } else {
                workObject.remove(key);
            }
            // Re-serialize and measure again, since quoting and escaping make the saving differ
            // from the characters removed.
            textWorkString = workObject.toString();
        }
        return textWorkString;
    }
}
