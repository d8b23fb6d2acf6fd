/*
 * Runs a small tool through AbstractToolCLI to check option parsing, the --help shortcut, the
 * OAuth and workspace gates, the workspace prompt, and how end of input and exceptions turn into
 * return codes. Most tests use run, which feeds a string in as console input and keeps the printed
 * text in out. runAsMain reports through the process exit code, so child checks it in a separate
 * java process. Every test gets a fresh temp home through the cpqtoolkit.home property.
 */
package com.bm.xchange.toolkit.cli.spi;

import static org.junit.jupiter.api.Assertions.*;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.CLIUtilsClasses;
import com.bm.xchange.toolkit.cli.DefaultConsole;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.spi.ToolMain;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class AbstractToolCLITest {

	static class Tool extends AbstractToolCLI implements ToolMain {
		final boolean needs;

		Tool(boolean needs) {
			super(CLIUtilsClasses.bootstrapConfLoader, CLIUtilsClasses.workspaceLoader, CLIUtilsClasses.fileSystem);
			this.needs = needs;
		}

		public static void main(String[] args) {
			new Tool(false).runAsMain(args);
		}

		public ToolCLI getCLI() {
			return this;
		}

		public Set<String> getAliases() {
			return Set.of("tool");
		}

		protected Set<String> getValidOptionNames() {
			return Set.of("--help", "--name", "-a", "-b");
		}

		public void printUsage(PrintWriter pw, String prefix) {
			pw.printf("%sUsage: tool [options] <code>%n", prefix);
		}

		protected boolean isOAuthConfigNeeded() {
			return needs;
		}

		protected boolean isWorkspaceRequired() {
			return needs;
		}

		/**
		 * Prints the options (through a TreeMap so their order is fixed), the arguments and
		 * whether a workspace came in. The first argument then picks the result: none gives
		 * NO_ERROR, "read" asks for one more line and returns USER_ERROR, "boom" throws, and any
		 * other word is looked up as a ReturnCode name.
		 */
		protected ReturnCode runInternal(SystemConsole console, ProgramInput input, BootstrapConf conf, Optional<Workspace> ws) {
			console.printf("ran %s %s %s%n", new TreeMap<>(input.getOptions()), input.getArguments(), ws.isPresent());
			String code = input.hasArguments() ? input.getArgument(0) : "NO_ERROR";
			if (code.equals("read")) {
				console.readLine("more: ");
				return ReturnCode.USER_ERROR;
			}
			if (code.equals("boom")) {
				throw new IllegalStateException("boom");
			}
			return ReturnCode.valueOf(code);
		}
	}

	@TempDir
	Path home;
	String out;

	@BeforeEach
	void setHome() {
		System.setProperty("cpqtoolkit.home", home.toString());
	}

	@AfterEach
	void clearHome() {
		System.clearProperty("cpqtoolkit.home");
	}

	ReturnCode run(boolean needs, String input, String... args) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DefaultConsole console = new DefaultConsole(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), new PrintStream(bytes, true, StandardCharsets.UTF_8));
		ReturnCode code = new Tool(needs).run(console, args);
		out = bytes.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
		return code;
	}

	void oauth(String text) throws Exception {
		Files.createDirectories(home.resolve("conf"));
		Files.writeString(home.resolve("conf/oauth.properties"), text);
	}

	Process child(String... args) throws Exception {
		// Uses the same java binary and classpath as this JVM. The home goes in as a -D option
		// because System.setProperty in this JVM does not reach the child.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dcpqtoolkit.home=" + home, Tool.class.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Closing stdin gives the child end of input at once. All output is read before waitFor so
		// the child cannot stall on a full pipe, and stderr is merged into it.
		p.getOutputStream().close();
		out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
		p.waitFor();
		return p;
	}

	@Test
	void runAsMainParsesOptionsAndExitsWithReturnCode() throws Exception {
		// "--name=v=1" splits at the first '=' only. "-ab=w" sets both -a and -b to w, replacing
		// the value from the earlier bare -a. The first plain word, RESOURCE_ERROR, ends option
		// parsing, so "--help" and "-x" arrive as arguments. The process then exits with 3.
		assertEquals(3, child("--name=v=1", "-a", "-ab=w", "RESOURCE_ERROR", "--help", "-x").exitValue(), out);
		assertEquals("ran {--name=v=1, -a=w, -b=w} [RESOURCE_ERROR, --help, -x] false\n", out);

		// The cluster "-bz=1" holds z, which is not a valid name. The run stops with exit 1 and
		// the error text, and the tool never prints its line.
		assertEquals(1, child("-a", "-bz=1", "x").exitValue(), out);
		assertEquals("-z is not a valid option argument.\nSee '--help' for details\n", out);
	}

	@Test
	void helpWinsOverOAuthAndWorkspace() {
		// needs is true and there is no OAuth file, yet --help still prints usage and returns
		// NO_ERROR, so help is handled before both gates.
		assertEquals(ReturnCode.NO_ERROR, run(true, "", "-a", "--help", "x"));
		assertEquals("Usage: tool [options] <code>\n", out);
	}

	@Test
	void oauthRequiredUntilOAuthFileHasProperties() throws Exception {
		String refusal = "Error: OAuth Initialization Required.\n"
				+ "OAuth Configuration is not yet initialized. Please run 'init' tool to initialize OAuth properties.\n"
				+ "You will be able to use this toolkit once OAuth configuration is initialized.\n";
		assertEquals(ReturnCode.USER_ERROR, run(true, home + "/ws\n"));
		assertEquals(refusal, out);
		oauth("");
		assertEquals(ReturnCode.USER_ERROR, run(true, home + "/ws\n"));
		assertEquals(refusal, out);
		oauth("host.name=localhost\n");
		assertEquals(ReturnCode.NO_ERROR, run(true, home + "/ws\n"));
		assertTrue(out.endsWith("ran {} [] true\n"), out);
		assertTrue(Files.exists(home.resolve("ws/toolkit.log")));
	}

	@Test
	void workspaceIsAskedForUntilUsableThenSaved() throws Exception {
		oauth("host.name=localhost\n");
		Path file = Files.writeString(home.resolve("file"), "x");
		Path relative = Path.of("").toAbsolutePath().relativize(home.resolve("ws"));
		Path ws = Path.of("").toAbsolutePath().resolve(relative);
		// The answers come in order: a blank line, a plain file, a path holding a NUL char, and
		// then a relative path. The prompt returns after each rejected answer. The relative path
		// is saved resolved against the current directory, as ws shows.
		assertEquals(ReturnCode.NO_ERROR, run(true, " \n" + file + "\na\0b\n" + relative + "\n"));
		String ask = "Enter a directory to use as your workspace: ";
		assertEquals(ask + "Workspace Directory is required. Please enter a valid absolute path.\n"
				+ ask + file + " is not a directory.\n" + ask + "a\0b is not a valid path.\n"
				+ ask + "ran {} [] true\n", out);
		assertTrue(Files.exists(home.resolve("ws/toolkit.log")));
		assertEquals(ws.toString(), CLIUtilsClasses.bootstrapConfLoader.load(home).getWorkspaceLocation());

		assertEquals(ReturnCode.NO_ERROR, run(true, ""));
		assertEquals("ran {} [] true\n", out);

		Path locked = Files.createDirectories(home.resolve("locked"));
		locked.toFile().setWritable(false);
		// root may write anywhere, so this case is checked only where the folder is really locked
		if (!Files.isWritable(locked)) {
			CLIUtilsClasses.bootstrapConfLoader.loadFromDefaultLocation().setWorkspaceLocation("");
			run(true, locked + "/ws\n");
			assertTrue(out.contains("You do not have read/write permissions for " + locked + "/ws."), out);
		}
		// When the saved location is a file, the run does not prompt again: it returns
		// RESOURCE_ERROR and prints only the two error lines.
		CLIUtilsClasses.bootstrapConfLoader.loadFromDefaultLocation().setWorkspaceLocation(file.toString());
		assertEquals(ReturnCode.RESOURCE_ERROR, run(true, home + "/ws\n"));
		assertEquals("Your saved workspace location (" + file + ") is invalid.\nExecution Cancelled: " + file + "\n", out);
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void endOfInputEndsQuietlyAndFailuresMapToReturnCodes() throws Exception {
		oauth("host.name=localhost\n");
		// End of input at the workspace prompt gives NO_ERROR with only the prompt printed. With
		// "read", end of input inside the tool also gives NO_ERROR rather than USER_ERROR. The
		// separate-thread timeout fails the test if a read blocks instead.
		assertEquals(ReturnCode.NO_ERROR, run(true, ""));
		assertEquals("Enter a directory to use as your workspace: ", out);
		assertEquals(ReturnCode.NO_ERROR, run(false, "", "read"));
		assertEquals(ReturnCode.PROGRAMMER_ERROR, run(true, home + "/ws\n", "boom"));
		assertTrue(out.endsWith("Unexpected error. Detail: (IllegalStateException: boom)\n"), out);
		assertTrue(Files.readString(home.resolve("ws/toolkit.log")).contains("boom"));
	}
}
