/*
 * Carries a ReturnCode together with a deferred message generator, so the same text can be written
 * straight to the console or rendered into a string. It extends Throwable directly, which makes it
 * a checked exception that catch clauses for Exception do not intercept.
 */
package com.bm.xchange.toolkit.cli.util;

import com.bm.xchange.toolkit.cli.SystemConsole;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class FatalCommandException extends Throwable {
  private ReturnCode returnCode;
  private Consumer<PrintWriter> msgGenerator;

  public FatalCommandException(ReturnCode returnCode, String consoleMsgTpl, Object... args) {
    // The template is formatted only when the message is produced, e.g. ("%s missing%n", "key")
    // writes "key missing" and a line break.
    this(returnCode, c -> c.printf(consoleMsgTpl, args));
  }

  public FatalCommandException(ReturnCode returnCode, Consumer<PrintWriter> msgGenerator) {
    this.returnCode = returnCode;
    this.msgGenerator = msgGenerator;
  }

  public ReturnCode getReturnCode() {
    return returnCode;
  }

  @Override
  public String getMessage() {
    // Builds the text again on every call by running the same generator that printUserMessage
    // sends to the console, here against an in-memory writer.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter(baos, true);
    msgGenerator.accept(pw);
    return baos.toString(StandardCharsets.UTF_8);
  }

  public void printUserMessage(SystemConsole console) {
    PrintWriter writer = console.writer();
    msgGenerator.accept(writer);
    writer.flush();
  }
}
