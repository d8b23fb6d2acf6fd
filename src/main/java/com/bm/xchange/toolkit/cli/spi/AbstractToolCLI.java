/*
 * Runs a command-line tool in three fixed stages. First, run parses the arguments and answers
 * --help. Next, it loads the bootstrap configuration, checks the OAuth setup and resolves a
 * workspace. Only then does it hand everything to the subclass's runInternal. Each stage maps its
 * failures to its own ReturnCode: parse errors give USER_ERROR, path and I/O failures give
 * RESOURCE_ERROR, and anything else thrown by runInternal gives PROGRAMMER_ERROR. Subclasses widen
 * the accepted options through getValidOptionNames and can skip the OAuth and workspace stages by
 * overriding isOAuthConfigNeeded and isWorkspaceRequired.
 */
package com.bm.xchange.toolkit.cli.spi;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoader;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.SystemInputTerminatedException;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.workspace.Workspace;
import com.bm.xchange.toolkit.workspace.WorkspaceLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

public abstract class AbstractToolCLI implements ToolCLI {
  /**
   * Left-aligns the key in a 30-character column, then adds a space and the value, e.g. flag "-m"
   * with value "hi" prints "-m", 28 padding spaces, a space, "hi" and a line break.
   */
  public static final String FORMAT_KEY_VAL = "%-30s %s%n";

  protected final BootstrapConfLoader bootstrapConfLoader;
  protected final WorkspaceLoader workspaceLoader;
  protected final FileSystem fileSystem;

  /**
   * All three collaborators are required, so a null argument fails here with NullPointerException
   * rather than later inside run.
   */
  protected AbstractToolCLI(BootstrapConfLoader bootstrapConfLoader,
      WorkspaceLoader workspaceLoader, FileSystem fileSystem) {
    this.bootstrapConfLoader = Objects.requireNonNull(bootstrapConfLoader);
    this.workspaceLoader = Objects.requireNonNull(workspaceLoader);
    this.fileSystem = Objects.requireNonNull(fileSystem);
  }

  /**
   * Only names in this set survive parseArgs and any other flag is rejected, so an override that
   * adds options must still include "--help" or --help itself becomes an invalid option.
   */
  protected Set<String> getValidOptionNames() {
    return Set.of("--help");
  }

  /**
   * Help is answered before any configuration is read, so --help works even when OAuth or the
   * workspace is not set up.
   */
  @Override
  public final ReturnCode run(SystemConsole console, String[] args) {
    /*
     * Step 1: Master Parsing and Validation
     */
    ProgramInput input;
    try {
      input = parseArgs(args);
      if (input.isOptionEnabled("--help")) {
        PrintWriter pw = console.writer();
        printUsage(pw, "");
        // Flushed here so the usage text reaches the console before run returns.
        pw.flush();
        return ReturnCode.NO_ERROR;
      }
    } catch (InvalidInputException e) {
      console.printf("%s%n%s%n", e.getMessage(), "See '--help' for details");
      return ReturnCode.USER_ERROR;
    }

    /*
     * Step 2: Context Loading
     */
    BootstrapConf bootstrapConf;
    // Stays empty when no workspace is required, and that empty value is what runInternal and the
    // fatal-error logging below receive.
    Optional<Workspace> workspace = Optional.empty();
    try {
      bootstrapConf = bootstrapConfLoader.loadFromDefaultLocation();

      // The OAuth check comes before the workspace step, so a tool that needs OAuth never prompts
      // for a workspace while the oauth properties file is missing or empty.
      if (isOAuthConfigNeeded() && !isOauthAlreadyConfigured(bootstrapConf)) {
        console.printf("Error: OAuth Initialization Required.%n");
        console.printf(
            "OAuth Configuration is not yet initialized. Please run 'init' tool to initialize OAuth properties.%n");
        console.printf(
            "You will be able to use this toolkit once OAuth configuration is initialized.%n");
        return ReturnCode.USER_ERROR;
      }

      if (isWorkspaceRequired()) {
        Path workspacePath = getWorkspacePath(console, bootstrapConf);
        workspace = Optional.of(workspaceLoader.load(workspacePath));
      }
    } catch (InvalidPathException | IOException e) {
      console.printf("Execution Cancelled: %s%n", e.getMessage());
      return ReturnCode.RESOURCE_ERROR;
    } catch (SystemInputTerminatedException e) {
      return ReturnCode.NO_ERROR;
    }

    /*
     * Step 3: Delegate to Subclass
     */
    try {
      return runInternal(console, input, bootstrapConf, workspace);
    } catch (SystemInputTerminatedException e) {
      return ReturnCode.NO_ERROR;
    } catch (Throwable t) {
      workspace.ifPresent(w -> w.getLogger().log(Level.SEVERE, "Fatal error", t));
      console.printf("Unexpected error. Detail: (%s: %s)%n", t.getClass().getSimpleName(),
          t.getMessage());
      return ReturnCode.PROGRAMMER_ERROR;
    }
  }

  /**
   * Determines if a workspace path is needed for ToolCLI to run. Defaults to true if this method is
   * not overridden in a subclass.
   * 
   * @return true if a workspace path is needed
   */
  protected boolean isWorkspaceRequired() {
    return true;
  }
  
  /**
   * Determines if oauth config is needed for ToolCLI to interact with the Xchange Toolkit. 
   * Defaults to true if this method is not overridden in a subclass.
   * 
   * @return true if oauth config is needed for a subclass of ToolCLI to work
   */
  protected boolean isOAuthConfigNeeded() {
    return true;
  }

  /**
   * 
   * @param bootStrapConf The bootstrap config instance
   * @return true if Oauth config is set up and non-empty
   * @throws IOException If configuration file is cannot be read
   */
  protected boolean isOauthAlreadyConfigured(BootstrapConf bootStrapConf) throws IOException {
    // Location of the oauth configuration file as reported by the bootstrap config.
    Path oauth = bootStrapConf.getConfFileLocation("oauth");
    
    // A missing file means not configured, and the method returns without trying to read it.
    if(fileSystem.notExists(oauth)) return false;
    
    Properties properties = fileSystem.readPropertiesFile(oauth, StandardCharsets.UTF_8);
    // A file that exists but holds no properties also counts as not configured.
    return properties.size() > 0;
  }

  /**
   * Subclasses implement this method to carry out operations specific to the tool.
   */
  protected abstract ReturnCode runInternal(SystemConsole console, ProgramInput input,
      BootstrapConf bootstrapConf, Optional<Workspace> workspace);

  /**
   * Leading tokens that start with "-" are read as options, and parsing stops at the first token
   * that doesn't; that token and everything after it become positional arguments, even later
   * tokens starting with "-". Example with -m and -f valid: ["-mf=x", "file", "-q"] gives options
   * -m=x and -f=x and arguments ["file", "-q"].
   */
  protected ProgramInput parseArgs(String[] args) throws InvalidInputException {
    /*
     * User can declare options in any of the following formats:
     * 
     * Given options "m" and "f": -m, -m=val, -f, -f=val, -mf=val, -fm=val, --message=val,
     * "--filename=val", "--message", "--filename"
     */
    Set<String> validOptionNames = getValidOptionNames();
    // A repeated option overwrites its earlier value, so "-m=a -m=b" leaves -m=b.
    Map<String, String> options = new HashMap<>();

    // Declared outside the loop because its final value is the index of the first positional
    // argument; when every token is an option, it ends at args.length and the argument list is
    // empty.
    int i;
    for (i = 0; i < args.length; i++) {
      String token = args[i];
      if (!token.startsWith("-")) {
        break;
      }

      // Split token into [option flag, value], either of which may be empty
      int valueAfter = token.indexOf('=');
      String optionTokenWithoutValue;
      String value;
      // Only the first "=" splits the token, so "--x=a=b" gets the value "a=b". A token without
      // "=" gets an empty value, which is how a bare flag is stored.
      if (valueAfter < 0) {
        optionTokenWithoutValue = token;
        value = "";
      } else {
        optionTokenWithoutValue = token.substring(0, valueAfter);
        value = token.substring(valueAfter + 1);
      }

      Collection<String> optionsFromThisToken;
      // Long options and two-character short options stay whole, and longer short tokens are
      // clusters. A lone "-" yields no options at all and is skipped.
      if (optionTokenWithoutValue.startsWith("--")
          || optionTokenWithoutValue.length() == 2) {
        optionsFromThisToken = Collections.singleton(optionTokenWithoutValue);
      } else {
        // Each code point after the dash becomes its own two-character option, e.g. "-mf" becomes
        // "-m" and "-f", and every option in the cluster shares the token's value.
        optionsFromThisToken = optionTokenWithoutValue.substring(1) // Strip - from beginning
            .codePoints().unordered()
            .mapToObj(codePoint -> new String(new int[] {'-', codePoint}, 0, 2))
            .collect(Collectors.toList());
      }

      for (String option : optionsFromThisToken) {
        if (validOptionNames.contains(option)) {
          options.put(option, value);
        } else {
          // The first unknown option aborts the whole parse, and run reports the message with
          // USER_ERROR.
          throw new InvalidInputException(String.format("%s is not a valid option argument.",
              option));
        }
      }
    }
    // Copied into an ArrayList because ProgramInput wraps the list it receives as a read-only
    // view.
    List<String> arguments = new ArrayList<>(
        Arrays.asList(Arrays.copyOfRange(args, i, args.length)));
    return new ProgramInput(options, arguments);
  }

  /**
   * A saved workspace location wins. Only when it is null or empty is the user prompted, and the
   * prompt repeats until a directory can be resolved or created.
   */
  protected Path getWorkspacePath(SystemConsole console, BootstrapConf bootstrapConf)
      throws InvalidPathException, IOException, SystemInputTerminatedException {
    String savedLocationStr = bootstrapConf.getWorkspaceLocation();
    if (savedLocationStr != null && !savedLocationStr.isEmpty()) {
      try {
        return fileSystem
            .getOrCreateDirectory(fileSystem.getPath(FileSystems.getDefault(), savedLocationStr));
      } catch (InvalidPathException | IOException e) {
        console.printf("Your saved workspace location (%s) is invalid.%n",
            savedLocationStr);
        throw e;
      }
    }

    while (true) {
      String newLocationStr = console.readLine("Enter a directory to use as your workspace: ");
      // Null and blank input both re-prompt without touching the file system.
      if (newLocationStr == null || newLocationStr.isBlank()) {
        console.printf("Workspace Directory is required. ");
        console.printf("Please enter a valid absolute path.%n");
        continue;
      }
      Optional<Path> possiblePath = resolveDirectoryFromUserInput(console, newLocationStr);
      if (possiblePath.isPresent()) {
        // Made absolute before it is stored on the bootstrap config, so a relative answer such as
        // "ws" is recorded as a full path resolved against the current working directory.
        Path workspacePath = possiblePath.get().toAbsolutePath();
        bootstrapConf.setWorkspaceLocation(workspacePath.toString());
        return workspacePath;
      }
    }
  }

  /**
   * Failures are reported on the console and turned into an empty result so the prompt loop can
   * ask again. FileAlreadyExistsException and AccessDeniedException are IOException subtypes, so
   * they must stay above the general IOException clause to get their specific messages.
   */
  protected Optional<Path> resolveDirectoryFromUserInput(SystemConsole console, String userInput) {
    try {
      return Optional.of(fileSystem
          .getOrCreateDirectory(fileSystem.getPath(FileSystems.getDefault(), userInput)));
    } catch (InvalidPathException e) {
      console.printf("%s is not a valid path.%n", userInput);
    } catch (FileAlreadyExistsException e) {
      console.printf("%s is not a directory.%n", userInput);
    } catch (AccessDeniedException e) {
      console.printf("You do not have read/write permissions for %s.%n", userInput);
    } catch (IOException e) {
      console.printf("%s is not accessible.%n", userInput);
    }
    return Optional.empty();
  }

  /**
   * Reports errors the same way as the directory variant, but signals failure with null instead of
   * an empty Optional, so callers must check for null.
   */
  protected Path resolveFileFromUserInput(SystemConsole console, String userInput) {
    try {
      return fileSystem.getFile(fileSystem.getPath(FileSystems.getDefault(), userInput));
    } catch (InvalidPathException e) {
      console.printf("%s is not a valid path.%n", userInput);
    } catch (FileAlreadyExistsException e) {
      console.printf("%s is not a file.%n", userInput);
    } catch (AccessDeniedException e) {
      console.printf("You do not have read/write permissions for %s.%n", userInput);
    } catch (IOException e) {
      console.printf("%s is not accessible.%n", userInput);
    }
    return null;
  }

  /**
   * Lets runInternal report a malformed invocation in one statement: the usage text goes to the
   * console writer and the result is USER_ERROR.
   */
  protected ReturnCode printUsageForError(SystemConsole console) {
    printUsage(console.writer(), "");
    return ReturnCode.USER_ERROR;
  }

  /**
   * The prefix is the indent passed to printUsage, e.g. prefix "  " and alias "init" print "  init
   * --help".
   */
  protected void printHelpSyntax(PrintWriter pw, String prefix, String alias) {
    pw.printf("%s%s %s%n", prefix, alias, "--help");
  }

  /**
   * The description line is indented four spaces beyond the prefix, under the option name.
   */
  protected void printHelpOption(PrintWriter pw, String prefix) {
    pw.printf("%s%s%n", prefix, "--help");
    pw.printf("%s    Prints this help.%n", prefix);
  }

  /**
   * For input from parseArgs, options come out in HashMap iteration order, which is unspecified.
   * Empty values, such as those of bare flags, are shown as "<blank>".
   */
  protected void outputValues(SystemConsole console, ProgramInput input) {
    console.printf("Captured user option flags:%n");
    Map<String, String> userOptions = input.getOptions();
    for (String flag : userOptions.keySet()) {
      String value = userOptions.get(flag);
      if (value.isBlank()) {
        value = "<blank>";
      }

      console.printf(FORMAT_KEY_VAL, flag, value);
    }
  }
}
