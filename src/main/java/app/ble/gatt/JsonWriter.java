/*
 * Writes values into the wrapped JSONObject in place, under keys taken from
 * JsonFieldKey.toString(). Neither method reports failure, because any JSONException from put or
 * get is swallowed.
 */
package app.ble.gatt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWriter {

    private final JSONObject json;

    public JsonWriter(JSONObject json) {
        this.json = json;
    }

    public void writeArray(JsonFieldKey fieldKey, Object[] array) {
        if (!json.has(fieldKey.toString()) || array != null && !(json.opt(fieldKey.toString()) instanceof JSONArray)) {
            // With a null array an empty object is stored, and only when the key is absent; an array
            // replaces a value under the key that is not an array.
            Object valueArray = array == null ? new JSONObject() : new JSONArray();
            try {
                json.put(fieldKey.toString(), valueArray);
            } catch (JSONException ignored) {
            }
        }
        if (array == null) return;
        JSONArray valueArray = null;
        try {
            // The key now holds a JSONArray, either newly stored or already present, so elements
            // are appended after any existing ones: [1] written with {2, 3} becomes [1, 2, 3].
            valueArray = (JSONArray) json.get(fieldKey.toString());
        } catch (JSONException ignored) {
        }
        for (Object value : array) {
            valueArray.put(value);
        }
    }

    public void writeObject(JsonFieldKey fieldKey, Object value) {
        // An existing key is never overwritten; when the key is absent, a null value stores an
        // empty object instead.
        if (!json.has(fieldKey.toString())) {
            if (value != null) {
                try {
                    json.put(fieldKey.toString(), value);
                } catch (JSONException ignored) {
                }
                return;
            }
            try {
                json.put(fieldKey.toString(), new JSONObject());
            } catch (JSONException ignored) {
            }
        }
    }
}
