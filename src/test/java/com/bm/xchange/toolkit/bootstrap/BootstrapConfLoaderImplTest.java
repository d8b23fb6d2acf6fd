/*
 * Tests the shared bootstrap conf loader against a JUnit temporary folder: where the home folder
 * comes from, how conf file names are formed per site, and that token file paths cannot leave the
 * conf folder. The cpqtoolkit.home property applies to the whole JVM, so it is cleared after each
 * test.
 */
package com.bm.xchange.toolkit.bootstrap;

import static org.junit.jupiter.api.Assertions.*;

import com.bm.xchange.toolkit.cli.CLIUtilsClasses;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapConfLoaderImplTest {

	final BootstrapConfLoader loader = CLIUtilsClasses.bootstrapConfLoader;

	@TempDir
	Path tmp;

	@AfterEach
	void clearHome() {
		System.clearProperty("cpqtoolkit.home");
	}

	@Test
	void homeFromPropertyKeepsWorkspaceLocationInBootstrapProperties() throws Exception {
		Path home = tmp.resolve("new/home");
		System.setProperty("cpqtoolkit.home", home.toString());
		BootstrapConf conf = loader.loadFromDefaultLocation();
		assertTrue(Files.isDirectory(home));
		assertEquals(home.resolve("conf"), conf.getConfFileDirectory());
		// A fresh home has no workspace location; setting one writes bootstrap.properties at once,
		// which the file read and the fresh load then confirm.
		assertNull(conf.getWorkspaceLocation());
		conf.setWorkspaceLocation("/some/ws");
		assertTrue(Files.readString(home.resolve("conf/bootstrap.properties")).contains("workspace_location=/some/ws"));
		assertEquals("/some/ws", loader.loadFromDefaultLocation().getWorkspaceLocation());
	}

	@Test
	void homeWithoutPropertyIsFolderAboveClassesFolder() throws Exception {
		Path project = Path.of("").toAbsolutePath();
		assertEquals(project.resolve("conf"), loader.loadFromDefaultLocation().getConfFileDirectory());
		// An empty property counts as unset, so both calls give conf under the working directory.
		System.setProperty("cpqtoolkit.home", "");
		assertEquals(project.resolve("conf"), loader.loadFromDefaultLocation().getConfFileDirectory());
	}

	@Test
	void confFileNamesPerSite() throws Exception {
		BootstrapConf conf = loader.load(tmp);
		// null, blank and _default all mean no site, so the plain name comes back; site eu gives
		// eu.oauth.properties.
		for (String noSite : new String[] { null, "", " ", "_default" }) {
			assertEquals("oauth", conf.getConfigFileName("oauth", noSite));
		}
		conf.setOAuth(conf.getConfigFileName("oauth", "eu"));
		assertEquals(tmp.resolve("conf/eu.oauth.properties"), conf.getConfFileLocation(conf.getOAuthFile()));
	}

	@Test
	void tokenFileLocationStaysInsideConf() throws Exception {
		BootstrapConf conf = loader.load(tmp);
		Path confDir = tmp.resolve("conf").toAbsolutePath();
		assertEquals(confDir.resolve("tokens/h/s/token"), conf.getTokenFileLocation(Path.of("tokens/h/s/token")));
		// tokens/../token normalizes to conf/token, which is still inside conf; each of the next
		// three paths leads outside conf or is absolute, and must fail with exactly this message.
		assertEquals(confDir.resolve("token"), conf.getTokenFileLocation(Path.of("tokens/../token")));
		for (String outside : new String[] { "../token", "tokens/../../conf2/token", "/etc/passwd" }) {
			SecurityException e = assertThrows(SecurityException.class, () -> conf.getTokenFileLocation(Path.of(outside)), outside);
			assertEquals("Token Store not found.", e.getMessage());
		}
	}
}
