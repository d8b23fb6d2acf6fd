/*
 * Tests how the param manager resolves one value that is named by the options --value or -v and by
 * the setting key "value". The order is the command-line option, then the workspace setting, then
 * a last resort, which is either a fixed value or a console prompt. The helper sources fills in
 * everything except the last resort, and it points every lookup at the shared saved map, so the
 * tests can check which results get written back as settings. Only values from the last resort are
 * saved, and error messages name the place a bad value came from.
 */
package com.bm.xchange.toolkit.cli;

import static org.junit.jupiter.api.Assertions.*;

import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.workspace.InvalidSettingValueException;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ParamManagerImplTest {

	final ParamManager pm = CLIUtilsClasses.paramManager;
	/**
	 * Receives the settings the manager asks to update; JUnit creates a new test instance for each
	 * method, so the map starts empty in every test.
	 */
	final Map<String, String> saved = new HashMap<>();

	@TempDir
	Path dir;

	/**
	 * Each test adds its last resort before build(); the options become a ProgramInput with no
	 * positional arguments, and a null workspace means no setting can be found.
	 */
	ParamSources.Builder sources(Map<String, String> options, Workspace ws) {
		return ParamSources.builder().input(new ProgramInput(options, List.of())).workspace(ws)
				.settingsToUpdate(saved).optionKeys(List.of("--value", "-v")).settingKey("value");
	}

	@Test
	void optionThenSettingThenLastResortWhichAloneIsSaved() throws Exception {
		Workspace ws = CLIUtilsClasses.workspaceLoader.load(dir);
		ws.updateSettings(Map.of("value", "2"));
		// The option -v wins, and the lambda fails the test if the last resort is consulted, so
		// the lookup stops at the first source that has a value.
		assertEquals(1, pm.getInt(sources(Map.of("-v", "1"), ws).lastResort(() -> fail("last resort asked")).build()));
		assertEquals(2, pm.getInt(sources(Map.of(), ws).lastResort(() -> fail("last resort asked")).build()));
		// Values taken from an option or a setting are never recorded for saving.
		assertEquals(Map.of(), saved);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String city = "Z\u00fcrich";
		// One console serves two prompts, so the second read starts where the first one stopped.
		SystemConsole console = new DefaultConsole(new ByteArrayInputStream(("3\r\n" + city + "\n").getBytes()), new PrintStream(out));
		// With no option and no workspace the prompter is used, and "x" fills the %s in the
		// prompt.
		assertEquals(3, pm.getInt(sources(Map.of(), null).prompter(console, "Value for %s: ", "x").build()));
		assertEquals("Value for x: ", out.toString());
		// The prompted value is queued for saving as the string "3" under the setting key.
		assertEquals(Map.of("value", "3"), saved);
		// the line feed after a carriage return ends the same line; a multi-byte character is read whole
		assertEquals(city, pm.getString(sources(Map.of(), null).prompter(console, "Value for %s: ", "y").build()));
		// The new empty workspace w2 has no "value" setting, so the last resort "4" is used and
		// replaces the 3 saved earlier under the same key.
		assertEquals("4", pm.getString(sources(Map.of(), CLIUtilsClasses.workspaceLoader.load(Files.createDirectories(dir.resolve("w2")))).lastResort("4").build()));
		assertEquals(Map.of("value", "4"), saved);
	}

	@Test
	void hostNameDropsSchemeAndPath() {
		// Only the host part of the option is kept; the unused last resort is an empty string.
		assertEquals("site.example.com", pm.getHostname(sources(Map.of("--value", "https://site.example.com/a/b"), null).lastResort("").build()));
		assertEquals("localhost", pm.getHostname(sources(Map.of(), null).lastResort("localhost").build()));
	}

	@Test
	void errorMessagesNameTheSource() throws Exception {
		Workspace ws = CLIUtilsClasses.workspaceLoader.load(dir);
		ws.updateSettings(Map.of("value", "two"));
		// This prefix appears when the bad value came from the option.
		String bad = "You entered an invalid value for --value. Detail: ";
		// An empty option is refused instead of falling through to the setting or the last resort.
		expect(InvalidInputException.class, bad + "Cannot be empty string.", () -> pm.getInt(sources(Map.of("--value", ""), ws).lastResort("1").build()));
		expect(InvalidInputException.class, bad + "'x' is not an integer", () -> pm.getInt(sources(Map.of("--value", "x"), ws).lastResort("1").build()));
		expect(InvalidInputException.class, bad + "Hostname cannot be empty", () -> pm.getHostname(sources(Map.of("--value", "http:///p"), null).lastResort("h").build()));
		// A bad setting raises a different exception type, and its message names the setting key.
		expect(InvalidSettingValueException.class, "The setting value has an invalid value. Detail: 'two' is not an integer", () -> pm.getInt(sources(Map.of(), ws).lastResort("1").build()));
		// A bad last-resort value gets no source prefix in its message.
		expect(InvalidInputException.class, "Cannot be empty string.", () -> pm.getString(sources(Map.of(), null).lastResort("").build()));
		// Index 5 counts within "//bad_host": the two slashes are at 0 and 1 and "bad" covers 2 to
		// 4, so the underscore sits at 5.
		expect(InvalidInputException.class, "Illegal character in hostname at index 5: //bad_host", () -> pm.getHostname(sources(Map.of(), null).lastResort("bad_host").build()));
		assertEquals(Map.of(), saved);
	}

	/**
	 * Checks both the exception type and its exact message.
	 */
	void expect(Class<? extends Exception> type, String message, Executable call) {
		assertEquals(message, assertThrows(type, call).getMessage());
	}
}
