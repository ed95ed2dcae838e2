/*
 * Declares a final class with no members, so it cannot be subclassed.
 */
package app.ble.gatt;

public final class EmptyHolder {
}
