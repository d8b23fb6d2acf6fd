/*
 * Unchecked exception that records which property held which rejected value. It sets no message,
 * so callers read the two fields instead.
 */
package com.bm.xchange.toolkit.cli.util;

public class InvalidValueException extends RuntimeException {
  private String property;
  private String invalidValue;

  public InvalidValueException(String property, String invalidValue) {
    this.property = property;
    this.invalidValue = invalidValue;
  }

  public String getProperty() {
    return property;
  }

  public String getInvalidValue() {
    return invalidValue;
  }

  /**
   * E.g. ("timeout", "abc") gives "timeout = abc".
   */
  public String formatPropertyValue() {
    return property + " = " + invalidValue;
  }
}
