package app.ble.gatt;

import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.DeviceEligibilityException;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.internal.statistics.ThunderhoofStatistics;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class DeviceEligibilityChecker implements DeviceEligibility
{
  private static final String ENCODED_TEXT = StringDecoder.decodeWithThreeKeys("",
      (char) (CipherSeed.seed() ^ 0x9cbc94da),
      (char) (CipherSeed.seed() ^ 0x9cbc944d),
      (char) (CipherSalt.salt() ^ 0xf5012990));

  private static final int DEFAULT_CONNECTION_TIMEOUT = 1000;

  /**
   * Default to normal RSSI compensation values.
   */
  private static final ThunderhoofStatistics DEFAULT_STATISTICS = new ThunderhoofStatistics(Collections.emptyMap(), RssiSensitivity.NORMAL.name());

  /**
   * The statistics the verifications are based on.
   */
  private final ThunderhoofStatistics statistics;

  /**
   * BLE support from hardware/firmware.
   */
  private final boolean bleSupported;

  /**
   * NFC support from hardware/firmware.
   */
  private final boolean nfcSupported;

  /**
   * Constructor for the DeviceEligibilityChecker
   * @param statistics The statistics to base the checker on.
   * @param bleSupported If BLE is generally supported from hardware/firmware.
   * @param nfcSupported If NFC is generally supported from hardware/firmware.
   */
  private DeviceEligibilityChecker(ThunderhoofStatistics statistics, boolean bleSupported, boolean nfcSupported)
  {
    this.statistics = statistics;
    this.bleSupported = bleSupported;
    this.nfcSupported = nfcSupported;
  }

  /**
   * Factory method for the DeviceEligibilityChecker.
   * <p>
   * Requests the ThunderhoofStatistics from the server url provided by {@code AppInfo}.
   * </p>
   * NFC/BLE support will be retrieved from the supplied {@code context} at instance creation time.
   *
   * @param context                  The context to get information from.
   * @return The created DeviceEligibilityChecker instance.
   */
  public static DeviceEligibility create(Context context) throws DeviceEligibilityException
  {
    HttpTransport transport = new PinnedHttpClient(DEFAULT_CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);
    String urlString = AppInfo.serverUrl(context);
    return create(context, transport, urlString);
  }

  public static DeviceEligibility createDefault(Context context)
  {
    // Check if the device supports BLE and NFC.
    boolean bleSupported = BleSupportHelper.supportsBle(context);
    boolean nfcSupported = NfcSupportHelper.supportsNfc(context);

    // Create a DeviceEligibility instance with the default statistics.

    return new DeviceEligibilityChecker(DEFAULT_STATISTICS, bleSupported, nfcSupported);
  }

  /**
   * Factory method for the DeviceEligibilityChecker.
   * <p>
   * Requests the ThunderhoofStatistics from the server at {@code urlString}.
   * </p>
   * NFC/BLE support will be retrieved from the supplied {@code context} at instance creation time.
   *
   * @param context       The context to get information from.
   * @param transport     The transport to use when connecting to the server.
   * @param urlString     The url of the server to connect to.
   * @return The created DeviceEligibilityChecker instance.
   */
  public static DeviceEligibility create(Context context, HttpTransport transport, String urlString) throws DeviceEligibilityException
  {
    // Check if the device supports BLE and NFC.
    boolean bleSupported = BleSupportHelper.supportsBle(context);
    boolean nfcSupported = NfcSupportHelper.supportsNfc(context);

    ThunderhoofStatistics statistics;

    // Try getting statistics from the server.
    String urlWithUserAgent;
    try
    {
      URL url = new URL(urlString);

      // Create urls from base url.
      urlWithUserAgent = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath() + buildUserAgent(), null, null).toURL().toExternalForm();
    }
    catch (Exception e)
    {
      throw new DeviceEligibilityException(StringDecoder.decodeWithThreeKeys("",
          (char) (CipherSalt.salt() ^ 0xf5012952),
          (char) (CipherShift.shift() ^ 0x55f0d561),
          (char) (CipherShift.shift() ^ 0x55f0d5a0)), e);
    }

    String body = StringDecoder.decodeWithTwoKeys("",
        (char) (CipherSeed.seed() ^ 0x9cbc94f7),
        (char) (CipherSeed.seed() ^ 0x9cbc946e));
    // Send to server.
    HttpResponse result;
    try
    {
      result = transport.execute(urlWithUserAgent, body, null, HttpTransport.HttpMethod.GET);
    }
    catch (Exception e)
    {
      throw new DeviceEligibilityException(StringDecoder.decodeWithThreeKeys("",
          (char) (CipherSalt.salt() ^ 0xf5012952),
          (char) (CipherShift.shift() ^ 0x55f0d561),
          (char) (CipherShift.shift() ^ 0x55f0d5a0)), e);
    }

    // Get the statistics from the result.
    if (result.isSuccessful())
    {
      statistics = ThunderhoofStatistics.fromJson(result.body());

      return new DeviceEligibilityChecker(statistics, bleSupported, nfcSupported);
    }
    else
    {
      throw new DeviceEligibilityException(StringDecoder.decodeWithTwoKeys("",
          (char) (CipherSalt.salt() ^ 0xf50129da),
          (char) (CipherMask.mask() ^ 0xeaac603))
          + result.getStatusCode() + StringDecoder.decodeWithTwoKeys("",
          (char) (CipherMask.mask() ^ 0xeaac6b9),
          (char) (CipherShift.shift() ^ 0x55f0d5a1)) + result.body());
    }
  }

  private static String buildUserAgent()
  {
    return Build.MANUFACTURER + '/' + Build.MODEL + '/' + Build.VERSION.RELEASE + '/' + StringDecoder.decodeWithTwoKeys("",
        (char) (CipherSeed.seed() ^ 0x9cbc9445),
        (char) (CipherMask.mask() ^ 0xeaac60b)) + '/';
  }

  @Override
  public RssiSensitivity recommendedRssiSensitivity()
  {
    return statistics.rssiCompensation();
  }

  @Override
  public Set<OpeningType> verifiedBleOpeningTypes()
  {
    // If BLE is not supported, we can not report any opening types.
    if (!bleSupported)
    {
      return Collections.emptySet();
    }

    // Get the supported opening types.
    Set<OpeningType> verifiedOpeningTypes = new HashSet<>();
    for (OpeningType openingType : OpeningType.values())
    {
      if (statistics.supportsOpeningType(openingType))
      {
        verifiedOpeningTypes.add(openingType);
      }
    }

    return verifiedOpeningTypes;
  }

  @Override
  public boolean nfcVerified()
  {
    if (!nfcSupported)
    {
      return false;
    }

    return statistics.supportsNfc();
  }

  @Override
  public boolean bleVerified()
  {
    return verifiedBleOpeningTypes().size() == OpeningType.values().length;
  }

  @Override
  public boolean supportsTap()
  {
    return nfcVerified() || verifiedBleOpeningTypes().contains(OpeningType.PROXIMITY);
  }

  @Override
  public boolean supportsTwistAndGo()
  {
    return verifiedBleOpeningTypes().contains(OpeningType.MOTION);
  }

  @Override
  public boolean supportsSeamless()
  {
    return verifiedBleOpeningTypes().contains(OpeningType.SEAMLESS);
  }
}
