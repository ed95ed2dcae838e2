package app.ble.gatt;

import com.licel.jcardsim.base.AppletFactory;
import com.licel.jcardsim.base.SimulatorRuntime;
import com.licel.jcardsim.utils.AIDUtil;

import javacard.framework.AID;

/** The card simulator that the secure element's applets run in: a jcardsim runtime. */
public class CardSimulator extends SimulatorRuntime {

    public AID wrap(byte[] bytes, short offset, byte length) {
        return new AID(bytes, offset, length);
    }

    /** Runs the factory as the card runs an applet's install; the applet registers under its AID. */
    public void install(AID aid, AppletFactory factory, byte[] params, short offset, byte length) {
        activateSimulatorRuntimeInstance();
        registrationCallback.set((applet, registered) -> {
            AID at = registered != null ? registered : aid;
            applets.put(at, new ApplicationInstance(at, applet));
        });
        try {
            factory.install(params, offset, length);
        } finally {
            registrationCallback.set(null);
        }
    }

    /** The applet object installed at the AID. */
    public Object installedApplet(AID aid) {
        return lookupApplet(aid).getApplet();
    }

    /** Selects the applet; its answer to the SELECT. */
    public byte[] selectApplet(AID aid) {
        return transmitCommand(AIDUtil.select(aid));
    }

    public byte[] transmit(byte[] command) {
        return transmitCommand(command);
    }

    /** A fresh card: every applet is gone. */
    public void open() {
        resetRuntime();
    }

    /** Resets the card: the selection ends, the applets stay. */
    public void close() {
        reset();
    }

    /** The protocol the applets see (APDU.getProtocol()). */
    public void setProtocol(byte protocol) {
        changeProtocol(protocol);
    }
}
