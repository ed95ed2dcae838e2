package app.ble.gatt;

/** A child node whose value, taken from a CounterSource, is a read offset. */
public abstract class Checkpoint extends ChildNode {

    protected Checkpoint(CounterSource source) {
        super(source);
    }

    public long readOffset() {
        return getValue();
    }
}
