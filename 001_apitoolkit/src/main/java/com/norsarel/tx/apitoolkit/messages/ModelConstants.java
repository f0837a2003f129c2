/*
 * Holds public static string constants, three type-name values and a one-character separator, for
 * other classes to share.
 */
package com.norsarel.tx.apitoolkit.messages;

/**
 * various constants
 *
 */
public class ModelConstants {
  public static final String ARRAY = "array";
  public static final String INTEGER = "integer";
  public static final String OBJECT = "object";
  public static final String ARRAY_SEPARATOR = "#";
}
