/*
 * Parses an ASN.1 sequence of three integers, read in the order version, serial number and
 * environment code, into an immutable header, and accepts only version 1. The serial number is
 * kept as the decimal string of the unsigned integer and the environment code as an int. EMPTY is
 * a shared sentinel that isPresent recognises by identity.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * ASN.1 header holding a version, a serial number and the code of the environment personalized in.
 */
public class Asn1SeosHeader {

    public final static SeosTag SEOS_TAG = new SeosTag(0xFF01);
    /**
     * Sentinel for "no header". isPresent compares references, so a parsed header with these same
     * values still counts as present.
     */
    public final static Asn1SeosHeader EMPTY = new Asn1SeosHeader(1, null, -1);
    private final int version;
    private final String serialNumber;
    private final int environmentCode;

    public Asn1SeosHeader(int version, String serialNumber, int environmentCode) {
        this.version = version;
        this.serialNumber = serialNumber;
        this.environmentCode = environmentCode;
    }

    public static Asn1SeosHeader parse(byte[] bytes) {
        try (final ASN1InputStream inputStream = new ASN1InputStream(bytes)) {
            // Only IOException is caught below. A top-level object that is not a sequence, fields
            // of another type, or fewer than three fields escape as unchecked exceptions.
            final ASN1Sequence asn1Objects = (ASN1Sequence) inputStream.readObject();
            Enumeration headerFields = asn1Objects.getObjects();

            final ASN1Integer versionObj = (ASN1Integer) headerFields.nextElement();
            // intValue keeps only the low 32 bits, so the check sees the truncated number.
            int version = versionObj.getValue().intValue();
            if (version != 1) {
                throw new ApiException(InternalErrorCode.INTERNAL_ERROR,
                        StringDecoder.decodeWithThreeKeys("",
                                (char) (PrimaryMask.value() ^ 0x55f0d52d),
                                (char) (SecondaryMask.value() ^ 0xf5012905),
                                (char) (SecondaryMask.value() ^ 0xf5012990)) + version);
            }
            final ASN1Integer serialObj = (ASN1Integer) headerFields.nextElement();
            final ASN1Integer environmentCode = (ASN1Integer) headerFields.nextElement();

            // getPositiveValue reads the bytes as unsigned, so a one-byte serial 0xFF becomes
            // "255", not "-1".
            return new Asn1SeosHeader(version, String.valueOf(serialObj.getPositiveValue()), environmentCode.getPositiveValue().intValue());
        } catch (final IOException e) {
            // Read errors are wrapped with their cause kept, so callers see only ApiException for
            // I/O problems.
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e,
                    StringDecoder.decodeWithTwoKeys("",
                            (char) (TertiaryMask.value() ^ 0x9cbc948b),
                            (char) (TertiaryMask.value() ^ 0x9cbc946d)));
        }
    }

    public boolean isPresent() {
        return this != EMPTY;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getEnvironmentCode() {
        return environmentCode;
    }

    public int getVersion() {
        return version;
    }
}
