package com.bm.xchange.toolkit.cli.util;

/**
 * Process exit codes; intValue gives the numeric code, fixed per constant rather than taken from
 * the declaration order.
 */
public enum ReturnCode {
  /**
   * Execution completed normally.
   */
  NO_ERROR(0),
  /**
   * The user specified invalid command invocation.
   */
  USER_ERROR(1),
  /**
   * An unexpected error in the application logic occurred.
   */
  PROGRAMMER_ERROR(2),
  /**
   * There was an error re: a non-program resource.
   */
  RESOURCE_ERROR(3);

  private final int intValue;

  private ReturnCode(int intValue) {
    this.intValue = intValue;
  }

  public int intValue() {
    return intValue;
  }
  
}
