/*
 * Unchecked exception for rejected user input, whose message is shown to the user. The
 * constructors that take an input name wrap the detail in a fixed sentence.
 */
package com.bm.xchange.toolkit.cli.util;

public class InvalidInputException extends RuntimeException {
  public InvalidInputException(String message) {
    super(message);
  }

  public InvalidInputException(String message, Throwable cause) {
    super(message, cause);
  }

  public InvalidInputException(String inputName, String message) {
    super(addKeyToMessage(inputName, message));
  }

  public InvalidInputException(String inputName, String message, Throwable cause) {
    super(addKeyToMessage(inputName, message), cause);
  }

  /**
   * E.g. ("port", "not a number") gives "You entered an invalid value for port. Detail: not a
   * number".
   */
  protected static String addKeyToMessage(String inputName, String message) {
    return String.format("You entered an invalid value for %s. Detail: %s", inputName, message);
  }
}
