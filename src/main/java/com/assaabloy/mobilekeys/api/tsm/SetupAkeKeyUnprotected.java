package com.assaabloy.mobilekeys.api.tsm;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import app.ble.gatt.AkeKeys;

/**
 * Class to represent an unprotected AKE key to be used to setup a credential.
 */
public final class SetupAkeKeyUnprotected extends SetupAkeKey {

  /**
   * Constructor.
   *
   * @param keyValue an unprotected key.
   */
  public SetupAkeKeyUnprotected(final byte[] keyValue) {
    super(keyValue, AkeKeys.KeyType.UNPROTECTED);
  }

  /**
   * Constructor using a string with the bytes of the key as hex.
   *
   * @param keyHex text representing the key to be used to setup a credential.
   */
  public SetupAkeKeyUnprotected(final String keyHex) {
    this(HexUtils.toBytes(keyHex));
  }

}
