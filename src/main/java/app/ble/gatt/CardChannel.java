/*
 * Joins command sending and response reading with frame sending and status reading, both of which
 * can throw ProtocolException.
 */
package app.ble.gatt;

import java.net.ProtocolException;

public interface CardChannel extends CommandSender, ResponseReader {

    void sendFrame(byte[] out, short sendOff, short sendLen) throws ProtocolException;

    short readStatus(byte[] resp, short rxOff) throws ProtocolException;

}
