package app.ble.gatt;

/** The context a JSON filter is made in. */
public class JsonFilterContext {
}
