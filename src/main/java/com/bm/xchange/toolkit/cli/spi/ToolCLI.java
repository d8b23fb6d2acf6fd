package com.bm.xchange.toolkit.cli.spi;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.ReturnCode;

import java.io.PrintWriter;
import java.util.Set;

/**
 * The interface for a command-line program.
 *
 */
public interface ToolCLI {
  /**
   * Runs the program with the supplied arguments.
   * 
   * @param console The system console
   * @param args The command-line arguments
   * 
   * @return The return code returned by this invocation
   */
  ReturnCode run(SystemConsole console, String[] args);

  /**
   * Returns a set of valid aliases for invoking this program.
   * 
   * @return The set of alias names
   */
  Set<String> getAliases();

  /**
   * Prints usage instructions for this program.
   * 
   * @param pw A PrintWriter instance to which the usage instructions should be written.
   * @param indent A prefix placed before each line of the help text. This can be the empty
   *        String.
   */
  void printUsage(PrintWriter pw, String indent);
}
