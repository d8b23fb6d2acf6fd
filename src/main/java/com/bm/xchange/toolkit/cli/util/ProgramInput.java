/*
 * Holds parsed command-line input: option names mapped to their values, with an empty string for a
 * bare flag, and the positional arguments in order. Both collections are wrapped read-only at
 * construction, but the wrappers still show later changes made to the caller's collections.
 */
package com.bm.xchange.toolkit.cli.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ProgramInput {
  private final Map<String, String> options;
  private final List<String> arguments;

  public ProgramInput(Map<String, String> options, List<String> arguments) {
    this.options = Collections.unmodifiableMap(options);
    this.arguments = Collections.unmodifiableList(arguments);
  }

  @Override
  public String toString() {
    // Rebuilds a command-line-like form in which bare flags print without "=" and every item,
    // including the last, is followed by a space.
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> option : options.entrySet()) {
      sb.append(option.getKey());
      String value = option.getValue();
      if (!value.isEmpty()) {
        sb.append("=").append(value);
      }
      sb.append(" ");
    }

    for (String arg : arguments) {
      sb.append(arg);
      sb.append(" ");
    }
    return sb.toString();
  }

  public boolean hasOptions() {
    return !options.isEmpty();
  }

  public Map<String, String> getOptions() {
    return options;
  }

  /**
   * True if any one of the given names is present, so aliases such as "-h" and "--help" can be
   * checked together. An option with an empty value still counts as enabled.
   */
  public boolean isOptionEnabled(String... option) {
    for (String key : option) {
      if (options.containsKey(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Names are tried in argument order and the first one present wins, e.g. with only -m=x stored,
   * getOptionValue("--message", "-m") returns x. A bare flag yields an empty string, not an empty
   * Optional.
   */
  public Optional<String> getOptionValue(String firstOption, String... theRest) {
    if (isOptionEnabled(firstOption)) {
      return Optional.ofNullable(options.get(firstOption));
    }
    for (String option : theRest) {
      if (isOptionEnabled(option)) {
        return Optional.ofNullable(options.get(option));
      }
    }
    return Optional.empty();
  }

  public boolean hasArguments() {
    return !arguments.isEmpty();
  }

  public List<String> getArguments() {
    return arguments;
  }

  public int getNumArguments() {
    return arguments.size();
  }

  /**
   * Throws IndexOutOfBoundsException for an index outside 0 to getNumArguments() - 1.
   */
  public String getArgument(int index) {
    return arguments.get(index);
  }
}
