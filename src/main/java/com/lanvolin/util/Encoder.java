package com.lanvolin.util;

import java.util.HexFormat;

public class Encoder {

  /**
   * Two uppercase hex digits per byte, no separator, e.g. {0x0A, (byte)0xFF} gives "0AFF".
   */
  public static String bytesToHexString(byte[] data) {
    // An empty array gives an empty string.
    return HexFormat.of().withUpperCase().formatHex(data);
  }

}
