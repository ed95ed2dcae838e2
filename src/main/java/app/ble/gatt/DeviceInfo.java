/*
 * Holds what was found about an advertising device: its service UUID, profile, local name and
 * transmit power. The profile version, RSSI configuration and payload are not stored here but are
 * read from the profile on each call.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;

import java.util.UUID;

public class DeviceInfo {

    private final UUID serviceUuid;
    private final DeviceProfile profile;
    private final String localName;
    /**
     * Boxed, so it can hold null; the constructor stores whatever it is passed.
     */
    private final Integer txPower;

    public DeviceInfo(UUID serviceUuid, DeviceProfile profile, String localName, Integer txPower) {
        this.serviceUuid = serviceUuid;
        this.profile = profile;
        this.localName = localName;
        this.txPower = txPower;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public DeviceProfile getProfile() {
        return profile;
    }

    /**
     * Throws NullPointerException if the profile given to the constructor was null, and so do the
     * other two getters that read the profile.
     */
    public CommunicationProfileVersion getProfileVersion() {
        return profile.getVersion();
    }

    public RssiConfiguration getRssiConfiguration() {
        return profile.getRssiConfiguration();
    }

    public String getLocalName() {
        return localName;
    }

    public byte[] getPayload() {
        return profile.getData();
    }

    public Integer getTxPower() {
        return txPower;
    }
}
