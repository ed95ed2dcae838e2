/*
 * Gathers app configuration, a push ID, device facts and endpoint details into one map from
 * endpoint API property to string value. buildProperties unpacks a session and delegates to
 * collectProperties, which fills a TreeMap through five put helpers. The application properties,
 * session storage and endpoint info are skipped when null, but the configuration is read without a
 * check. No two helpers write the same key, so the call order changes no value, and the TreeMap
 * keeps entries sorted by the keys' natural ordering.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;

import java.util.Map;
import java.util.TreeMap;

public final class EndpointPropertyBuilder {
    // Never assigned in this class, so the diversification data is always put as null.
    private static String ssdDiversificationData;

    private static final String secondaryLabel = StringDecoder.decryptWithKey("", (char) (EntryNode.seed() ^ 0xeaac6db), (char) (CharKeySource.seed() ^ 0xf5012979), (char) (CharKeySource.seed() ^ 0xf5012997));

    private static final String defaultLabel = StringDecoder.decryptWithKey("", (char) (CharCodeB.seed() ^ 0x55f0d587), (char) (OuterClass.seed() ^ 0x9cbc945e), (char) (OuterClass.seed() ^ 0x9cbc946f));

    private EndpointPropertyBuilder() {
    }

    /**
     * The session must be non-null; any of its parts except the API configuration may be null.
     */
    public static Map<EndpointApiProperty, String> buildProperties(EndpointSession session, ApplicationProperty... properties) {
        return collectProperties(session.getEndpointInfo(), session.getSessionStorage(), session.getApiConfiguration(), properties);
    }

    public static Map<EndpointApiProperty, String> collectProperties(EndpointInfo endpointInfo, SessionStorage sessionStorage, ApiConfiguration apiConfiguration, ApplicationProperty[] properties) {
        // Values may be null, because TreeMap accepts null values and the secure element defaults
        // always store one.
        TreeMap treeMap = new TreeMap();
        // A null configuration throws NullPointerException here, before any other section is
        // written.
        putConfigurationProperties(apiConfiguration, treeMap);
        putPushProperty(properties, treeMap);
        putDeviceProperties(sessionStorage, treeMap);
        putEndpointInfoProperties(endpointInfo, treeMap);
        putSecureElementDefaults(treeMap);
        return treeMap;
    }

    /**
     * Only PUSH_ID entries are kept. With duplicates, the last one wins because put overwrites:
     * entries "a" then "b" leave "b" in the map.
     */
    private static void putPushProperty(ApplicationProperty[] properties, Map<EndpointApiProperty, String> map) {
        if (properties != null) {
            for (ApplicationProperty property : properties) {
                if (property.key() == ApplicationProperty.Key.PUSH_ID) {
                    map.put(EndpointApiProperty.PUSH_ID, property.value());
                }
            }
        }
    }

    private static void putEndpointInfoProperties(EndpointInfo endpointInfo, Map<EndpointApiProperty, String> map) {
        if (endpointInfo != null) {
            // Algorithm identifiers are stored as decimal strings. Both algorithm objects are
            // dereferenced, so they must be non-null.
            map.put(EndpointApiProperty.HASH_ALG, String.valueOf(endpointInfo.getHashAlgorithm().algorithmId()));
            map.put(EndpointApiProperty.ENC_ALG, String.valueOf(endpointInfo.getEncryptionAlgorithm().algorithmId()));
            map.put(EndpointApiProperty.FILE_SYSTEM_SIZE, endpointInfo.getAllocatedFileSystemSize());
            map.put(EndpointApiProperty.SEOS_VERSION, endpointInfo.getEndpointAppVersion());
            map.put(EndpointApiProperty.TOOLS_VERSION, endpointInfo.getToolsVersion());
            map.put(EndpointApiProperty.FILE_SYSTEM_VERSION, endpointInfo.getFileSystemVersion());
            // The SNMP username is sent only while the endpoint is not yet personalized.
            if (!endpointInfo.isPersonalized()) {
                map.put(EndpointApiProperty.SNMP_USERNAME, endpointInfo.getUsername());
            }
            // ENDPOINT_ID is added only when the ID is non-null and differs from a fixed
            // comparison string. Otherwise the key is absent rather than mapped to null.
            if (endpointInfo.getSeosId() != null && !endpointInfo.getSeosId().equals(StringDecoder.decryptStringIntern("", (char) (EntryNode.seed() ^ 0xeaac6c7), (char) (CharKeySource.seed() ^ 0xf501299b)))) {
                map.put(EndpointApiProperty.ENDPOINT_ID, endpointInfo.getSeosId());
            }
        }
    }

    private static void putDeviceProperties(SessionStorage sessionStorage, Map<EndpointApiProperty, String> map) {
        if (sessionStorage != null) {
            map.put(EndpointApiProperty.OS_VERSION, sessionStorage.getOsVersion());
            map.put(EndpointApiProperty.PUSH_PROVIDER, sessionStorage.getPushProvider());
            // Capability flags are written as the strings "true" or "false".
            map.put(EndpointApiProperty.BLE_CAPABILITY, Boolean.toString(sessionStorage.isBleSupported()));
            map.put(EndpointApiProperty.HCE_CAPABILITY, Boolean.toString(sessionStorage.hasHceFeature()));
            // NFC capability is reported as "false" whatever the device supports.
            map.put(EndpointApiProperty.NFC_CAPABILITY, Boolean.toString(Boolean.FALSE.booleanValue()));
            map.put(EndpointApiProperty.OPEN_MOBILE_API, sessionStorage.getOpenMobileApi());
            map.put(EndpointApiProperty.DEVICE_MANUFACTURER, sessionStorage.getManufacturer());
            map.put(EndpointApiProperty.DEVICE_MODEL, sessionStorage.getModel());
            map.put(EndpointApiProperty.SIM_OPERATOR, sessionStorage.getSimOperator());
            map.put(EndpointApiProperty.ROOT_DETECTED, Boolean.toString(sessionStorage.isRootDetected()));
            map.put(EndpointApiProperty.MOBILE_SDK_VERSION, sessionStorage.getMobileSdkVersion());
            // The access token goes into the same map as the device facts, so anyone holding the
            // map can read it.
            map.put(EndpointApiProperty.ACCESS_TOKEN, sessionStorage.getAccessToken());
        }
    }

    private static void putConfigurationProperties(ApiConfiguration apiConfiguration, Map<EndpointApiProperty, String> map) {
        map.put(EndpointApiProperty.APPLICATION_VERSION, apiConfiguration.applicationDescription());
        map.put(EndpointApiProperty.APPLICATION_ID, apiConfiguration.applicationId());
        map.put(EndpointApiProperty.APP_ID_FOR_NOTIFICATION, apiConfiguration.appIdForNotification());
    }

    private static void putSecureElementDefaults(Map<EndpointApiProperty, String> map) {
        // The secure element type and issuer ID are fixed values computed on every call and do not
        // depend on the endpoint.
        map.put(EndpointApiProperty.SECURE_ELEMENT_TYPE, StringDecoder.decryptWithKey("", (char) (EntryNode.seed() ^ 0xeaac6a0), (char) (EntryNode.seed() ^ 0xeaac691), (char) (CharCodeB.seed() ^ 0x55f0d5a0)));
        // The SSD key is still present, so callers see the key even though it has no value.
        map.put(EndpointApiProperty.SSD_DIVERSIFICATION_DATA, ssdDiversificationData);
        map.put(EndpointApiProperty.SECURE_ELEMENT_ISSUER_ID, StringDecoder.decryptWithKey("", (char) (OuterClass.seed() ^ 0x9cbc94f6), (char) (CharCodeB.seed() ^ 0x55f0d50e), (char) (CharKeySource.seed() ^ 0xf5012991)));
    }
}
