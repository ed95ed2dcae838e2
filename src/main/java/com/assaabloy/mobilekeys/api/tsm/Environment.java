package com.assaabloy.mobilekeys.api.tsm;

import com.assaabloy.mobilekeys.common.tools.StringUtils;

import okhttp3.HttpUrl;

/**
 * This class provides a collection of constants related to URLs of TSM repositories.
 */
public class Environment {
  public static final Environment PROD = new Environment("https://transport.vendor.example/TransportService/", "Prod", 0, "");
  public static final Environment INTEGRATION = new Environment("https://staging-transport.vendor.example/TransportService/", "Staging", 5, "");

  public static final Environment NONE = new Environment("", "", -1, "");

  public static final int CUSTOM_ENVIRONMENT_CODE = 4;

  private final HttpUrl url;
  private final int code;
  private final String displayName;
  private final String publicKey;

  /**
   * Constructor.
   *
   * @param url the url to the TSM repository.
   * @param displayName a human-readable name, see {@link Environment#displayName()}.
   * @param publicKey the public key to verify on connect. Can be one of the formats
   *                  specified in OKHttp's CertificatePinner.
   */
  public Environment(final String url, final String displayName, final String publicKey) {
    this(url, displayName, CUSTOM_ENVIRONMENT_CODE, publicKey);
    if (StringUtils.isEmpty(url) || this.url == null) {
      throw new IllegalArgumentException("URL is malformed");
    }
    if (StringUtils.isEmpty(publicKey)) {
      throw new IllegalArgumentException("Public key cannot be null or empty");
    }
    if (!publicKey.startsWith("sha256/") && !publicKey.startsWith("sha1/")) {
      throw new IllegalArgumentException("pins must start with 'sha256/' or 'sha1/' (see OKHttp's CertificatePinner): " + publicKey);
    }
  }

  protected Environment(final String url, final String displayName, final int environmentCode, final String publicKey) {
    this.url = HttpUrl.parse(url);
    this.displayName = displayName;
    this.code = environmentCode;
    this.publicKey = publicKey;
  }

  /**
   * URL to the repository to use.
   * @return the repository URL used in this environment.
   */
  public String url() {
    return url.toString();
  }

  /**
   * A human-readable name. It can for example be used in debug messages.
   * @return the environment display name.
   */
  public String displayName() {
    return displayName;
  }

  /**
   * Public key to verify when connecting.
   * @return public key to pin against.
   */
  public String publicKey() {
    return publicKey;
  }

  /**
   * Code that can be used to identify the environment.
   * @return environment code ("-1" for none, "4" for custom, etc.).
   */
  public int code() {
    return code;
  }

  public String host() {
    return url.host();
  }
}
