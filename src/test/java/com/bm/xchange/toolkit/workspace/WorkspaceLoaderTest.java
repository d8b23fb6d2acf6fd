/*
 * Checks workspaces loaded from one directory by the shared WorkspaceLoader. Settings passed to
 * updateSettings are merged and survive a fresh load. Each workspace logger writes only to
 * toolkit.log in that directory and appends to it across loads.
 */
package com.bm.xchange.toolkit.workspace;

import static org.junit.jupiter.api.Assertions.*;

import com.bm.xchange.toolkit.cli.CLIUtilsClasses;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceLoaderTest {

	final WorkspaceLoader loader = CLIUtilsClasses.workspaceLoader;

	@TempDir
	Path dir;

	@Test
	void settingsPersistAcrossLoads() throws Exception {
		Workspace ws = loader.load(dir);
		assertEquals(Optional.empty(), ws.getSetting("a"));
		ws.updateSettings(Map.of("a", "1", "b", "2"));
		// The second update replaces only b, so a from the first update is kept and the reload
		// gives a=1 and b=3.
		ws.updateSettings(Map.of("b", "3"));
		Workspace again = loader.load(dir);
		assertEquals("1", again.getSetting("a").orElseThrow());
		assertEquals("3", again.getSetting("b").orElseThrow());
		assertTrue(Files.readString(dir.resolve("settings.properties")).contains("b=3"));
	}

	@Test
	void logGoesToItsOwnFileOnlyAndIsAppended() throws Exception {
		List<LogRecord> console = new ArrayList<>();
		Handler spy = new Handler() {
			public void publish(LogRecord r) {
				console.add(r);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger root = Logger.getLogger("");
		root.addHandler(spy);
		try {
			loader.load(dir).getLogger().severe("first entry");
			Workspace ws = loader.load(dir);
			ws.updateSettings(Map.of("k", "v"));
			ws.getLogger().warning("second entry");
		} finally {
			root.removeHandler(spy);
		}
		// The spy on the root logger receives any record passed up the logger tree. The empty list
		// shows that workspace log records do not reach the root handlers.
		assertEquals(List.of(), console);
		String log = Files.readString(dir.resolve("toolkit.log"));
		assertTrue(log.contains("first entry") && log.contains("second entry"), log);
		assertFalse(Files.readString(dir.resolve("settings.properties")).contains("entry"));
		assertEquals("v", loader.load(dir).getSetting("k").orElseThrow());
	}
}
