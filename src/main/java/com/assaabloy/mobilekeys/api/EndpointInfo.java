/*
 * Parses the endpoint parameters' Seos objects once, in the constructor, into a map keyed by tag,
 * and answers the getters from that map or from the header and environment it was given. Numeric
 * getters read a tag's bytes as an unsigned big-endian number and give -1 when the tag is absent.
 * Text getters decode US-ASCII and give null when the tag is absent. A read failure while parsing
 * ends construction with an ApiException carrying ENDPOINT_ERROR.
 */
package com.assaabloy.mobilekeys.api;

import app.ble.gatt.Asn1SeosHeader;
import app.ble.gatt.DeviceFacts;
import app.ble.gatt.SessionStorage;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What the secure element tells of this endpoint. The header written at personalization gives its Seos id
 * (serial number) and environment code; the endpoint parameters hold, each under its own tag, the algorithms,
 * the file system's size and versions, and the user name the endpoint has before personalization.
 */
public class EndpointInfo {
    private static final int HASH_ALGORITHM = 0x80;
    private static final int ENCRYPTION_ALGORITHM = 0x81;
    private static final int FILE_SYSTEM_SIZE = 0x82;
    private static final int ENDPOINT_APP_VERSION = 0x83;
    private static final int TOOLS_VERSION = 0x84;
    private static final int FILE_SYSTEM_VERSION = 0x85;
    private static final int USERNAME = 0x86;

    private final Asn1SeosHeader header;
    private final Environment environment;
    /**
     * Written only by the constructor. When a tag occurs twice, put keeps the data of its last
     * occurrence.
     */
    private final Map<Integer, byte[]> parameters = new HashMap<>();

    public EndpointInfo(Asn1SeosHeader header, Environment environment, EndpointParameters endpointParameters,
                        ApduResult selectionResult, SessionStorage state, DeviceFacts deviceFacts) {
        this.header = header;
        this.environment = environment;
        try {
            SeosInputStream input = new SeosInputStream(endpointParameters.seosData());
            // readObject returning null ends the loop at the end of the data. An empty parameter
            // block leaves the map empty, so every parameter getter falls back to -1 or null.
            for (SeosObject object = input.readObject(); object != null; object = input.readObject()) {
                parameters.put(object.seosTag().tag(), object.seosData());
            }
        } catch (IOException e) {
            // Rethrows as unchecked, so no EndpointInfo is returned from a partly read block.
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, e);
        }
    }

    /** An algorithm by its id. */
    public static final class Algorithm {
        private final int algorithmId;

        Algorithm(int algorithmId) {
            this.algorithmId = algorithmId;
        }

        public int algorithmId() {
            return algorithmId;
        }
    }

    public boolean isPersonalized() {
        return header.isPresent();
    }

    /** The code of the environment the endpoint was personalized in. */
    public int getEnvironmentCode() {
        return header.getEnvironmentCode();
    }

    public String getSeosId() {
        return header.getSerialNumber();
    }

    public String getDirectDownloadURL() {
        // Null when the instance was built without an environment.
        return environment == null ? null : environment.url();
    }

    public Algorithm getHashAlgorithm() {
        return new Algorithm(number(HASH_ALGORITHM));
    }

    public Algorithm getEncryptionAlgorithm() {
        return new Algorithm(number(ENCRYPTION_ALGORITHM));
    }

    public String getAllocatedFileSystemSize() {
        // An absent size tag yields the text "-1", not null.
        return String.valueOf(number(FILE_SYSTEM_SIZE));
    }

    public String getEndpointAppVersion() {
        return text(ENDPOINT_APP_VERSION);
    }

    public String getToolsVersion() {
        return text(TOOLS_VERSION);
    }

    public String getFileSystemVersion() {
        return text(FILE_SYSTEM_VERSION);
    }

    public String getUsername() {
        return text(USERNAME);
    }

    private int number(int tag) {
        byte[] value = parameters.get(tag);
        // The signum of 1 reads the bytes as unsigned, so {0x01, 0x00} gives 256 and {0xFF} gives
        // 255 rather than -1. intValue keeps only the low 32 bits, so longer values wrap.
        return value == null ? -1 : new BigInteger(1, value).intValue();
    }

    private String text(int tag) {
        byte[] value = parameters.get(tag);
        // Any byte above 0x7F decodes to the replacement character rather than failing.
        return value == null ? null : new String(value, StandardCharsets.US_ASCII);
    }
}
