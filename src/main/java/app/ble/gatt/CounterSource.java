package app.ble.gatt;

/** The chain a Checkpoint takes its offset from. */
public interface CounterSource extends NodeValueSource {
}
