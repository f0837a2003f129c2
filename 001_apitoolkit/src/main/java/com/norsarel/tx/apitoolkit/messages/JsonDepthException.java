/*
 * Unchecked exception that carries a message and optionally a cause, so callers need not declare
 * or catch it.
 */
package com.norsarel.tx.apitoolkit.messages;

/**
 * JSON Modeling Exception
 *
 */
public class JsonDepthException extends RuntimeException {

  private static final long serialVersionUID = -8980007421272607121L;

  public JsonDepthException(String message) {
    super(message);
  }

  public JsonDepthException(String message, Throwable t) {
    super(message, t);
  }
}
