/*
 * A java.util.StringTokenizer under this package's name that splits str at any character of delim.
 */
package com.lanvolin.util;

public class StringTokenizer extends java.util.StringTokenizer {

  public StringTokenizer(String str, String delim) {
    super(str, delim);
  }

}
