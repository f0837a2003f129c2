/*
 * Splits a string at the first occurrence of a separator using indexOf instead of regular
 * expressions, and every helper returns null for null input.
 */
package com.norsarel.tx.apitoolkit.messages;

/**
 * a few String utils that avoid expensive regular expressions
 *
 */
public class StringUtils {
  public static String substringAfter(String src, String sep) {
    if (null == src)
      return null;
    int indexOf = src.indexOf(sep);
    String after;
    // A missing separator gives an empty result here, whereas substringBefore returns the whole
    // string in that case.
    if (indexOf == -1)
      after = "";
    else {
      // Skips the separator itself: for src "a#b" and sep "#", indexOf 1 plus length 1 gives "b".
      int index = sep.length() + indexOf;
      after = src.substring(index);
    }
    return after;
  }

  public static String substringAfter(String src, char sep) {
    if (null == src)
      return null;
    int indexOf = src.indexOf(sep);
    String after;
    if (indexOf == -1)
      after = "";
    else {
      int index = 1 + indexOf;
      after = src.substring(index);
    }
    return after;
  }

  public static String substringBefore(String src, String sep) {
    if (null == src)
      return null;
    int indexOf = src.indexOf(sep);
    if (indexOf == -1)
      return src;
    return src.substring(0, indexOf);
  }

  public static String substringBefore(String src, char sep) {
    if (null == src)
      return null;
    int indexOf = src.indexOf(sep);
    if (indexOf == -1)
      return src;
    return src.substring(0, indexOf);
  }
}
