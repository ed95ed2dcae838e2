package app.ble.gatt;

/** A named JSON payload made in a {@link JsonFilterContext}. */
public abstract class JsonFilterBase {
    private final String json;

    protected JsonFilterBase(JsonFilterContext context, String name, String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
