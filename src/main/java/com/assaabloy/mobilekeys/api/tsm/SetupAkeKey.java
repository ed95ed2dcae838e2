package com.assaabloy.mobilekeys.api.tsm;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import app.ble.gatt.AkeKeys;
import app.ble.gatt.Payload;

/**
 * This abstract class represents an authentication key which is used during credential setup.
 * See the subclasses for specific key formats.
 */
public abstract class SetupAkeKey extends Payload {

  SetupAkeKey(final byte[] value, final AkeKeys.KeyType keyType) {
    super(value, keyType);
  }

  SetupAkeKey(final String keyHex, final AkeKeys.KeyType keyType) {
    this(HexUtils.toBytes(keyHex), keyType);
  }

}
