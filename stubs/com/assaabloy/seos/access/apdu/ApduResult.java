// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.apdu;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;

/** A response APDU: the response data followed by the status word SW1 SW2. */
public class ApduResult {
    private final byte[] bytes;

    public ApduResult(byte[] responseIncludingStatus) {
        if (responseIncludingStatus.length < 2) {
            throw new IllegalArgumentException("Response without a status word");
        }
        this.bytes = responseIncludingStatus.clone();
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public String toHexString() {
        return HexUtils.toHex(bytes);
    }

    public StatusWord status() {
        return new StatusWord((bytes[bytes.length - 2] & 0xFF) << 8 | bytes[bytes.length - 1] & 0xFF);
    }

    public boolean hasData() {
        return bytes.length > 2;
    }

    public byte[] data() {
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    /** SW1 61: SW2 more bytes wait for a GET RESPONSE. */
    public boolean isMoreDataStatus() {
        return bytes[bytes.length - 2] == 0x61;
    }

    /** Normal processing (ISO 7816-4): 9000, or 61xx. */
    public boolean isValidStatus() {
        return StatusWord.NO_ERROR.equals(status()) || isMoreDataStatus();
    }
}
