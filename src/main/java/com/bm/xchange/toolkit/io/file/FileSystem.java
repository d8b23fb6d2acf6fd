package com.bm.xchange.toolkit.io.file;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

/**
 * File operations of the toolkit over {@link java.nio.file}. Properties files are written readable
 * and writable by their owner only, since they may hold client secrets and tokens.
 */
public class FileSystem {

	/**
	 * Read and write for the owner only, rw-------, which is 0600.
	 */
	static final Set<PosixFilePermission> USER_READ_WRITE = EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);

	public boolean exists(Path path) {
		return Files.exists(path);
	}

	public boolean notExists(Path path) {
		return Files.notExists(path);
	}

	/**
	 * Reads a properties file in the given charset.
	 * 
	 * @throws IOException when the file cannot be read, e.g. NoSuchFileException when it does not
	 *           exist
	 */
	public Properties readPropertiesFile(Path file, Charset charset) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file, charset)) {
			properties.load(reader);
		}
		return properties;
	}

	/**
	 * Writes the properties to the file, creating the file and its folders; the file is left
	 * readable and writable by its owner only.
	 */
	public void writePropertiesFile(Path file, Charset charset, Properties properties) throws IOException {
		// Made absolute first, so that a bare name such as a.properties still has a parent folder
		// instead of null.
		Path parent = file.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		// Permissions are narrowed only on POSIX file systems. Elsewhere the file keeps the
		// platform's default permissions.
		if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
			if (Files.notExists(file)) {
				// The file is created empty and narrowed before anything is written, so its
				// contents never sit in a file with wider permissions.
				Files.createFile(file);
			}
			Files.setPosixFilePermissions(file, USER_READ_WRITE);
		}
		try (Writer writer = Files.newBufferedWriter(file, charset)) {
			properties.store(writer, null);
		}
	}

	/**
	 * Returns the given directory, created with its parents when it does not exist.
	 * 
	 * @throws FileAlreadyExistsException when a file other than a directory stands there
	 * @throws AccessDeniedException when the directory may not be created, read or written
	 */
	public Path getOrCreateDirectory(Path dir) throws IOException {
		// Anything that stands at the path and is not a directory is reported by name before
		// creation is tried.
		if (Files.exists(dir) && !Files.isDirectory(dir)) {
			throw new FileAlreadyExistsException(dir.toString());
		}
		Files.createDirectories(dir);
		// An existing directory is accepted only when this process can both read and write it.
		if (!Files.isReadable(dir) || !Files.isWritable(dir)) {
			throw new AccessDeniedException(dir.toString());
		}
		return dir;
	}

	/**
	 * Returns the given path when it is an existing regular file.
	 * 
	 * @throws FileAlreadyExistsException when a directory stands there
	 * @throws NoSuchFileException when nothing stands there
	 * @throws AccessDeniedException when the file may not be read
	 */
	public Path getFile(Path file) throws IOException {
		// The directory check comes first, so a directory is reported as
		// FileAlreadyExistsException rather than as missing.
		if (Files.isDirectory(file)) {
			throw new FileAlreadyExistsException(file.toString());
		}
		if (!Files.exists(file)) {
			throw new NoSuchFileException(file.toString());
		}
		if (!Files.isReadable(file)) {
			throw new AccessDeniedException(file.toString());
		}
		return file;
	}

	public Path getPath(java.nio.file.FileSystem fileSystem, String... names) {
		// The names must hold at least one element, otherwise indexing throws. For example, ("a",
		// "b", "c") gives a/b/c on a Unix-like file system.
		return fileSystem.getPath(names[0], Arrays.copyOfRange(names, 1, names.length));
	}

	public Path getPath(URI uri) {
		return Path.of(uri);
	}

	public Path resolve(Path base, String other) {
		return base.resolve(other);
	}

	/**
	 * Resolves the relative path against the base.
	 * 
	 * @throws SecurityException when the result lies outside the base
	 */
	public Path secureResolve(Path base, Path relative) {
		// Both paths are normalized before comparing, so ".." steps count. With base /w, the
		// relative path a/../../x resolves to /x, which is outside /w and is rejected.
		Path normalBase = base.toAbsolutePath().normalize();
		Path resolved = normalBase.resolve(relative).normalize();
		// An absolute relative path is rejected outright, since resolve would return it unchanged.
		// Path.startsWith compares whole names, so /w2 does not lie under /w.
		if (relative.isAbsolute() || !resolved.startsWith(normalBase)) {
			throw new SecurityException(relative + " is outside " + base);
		}
		return resolved;
	}

	/**
	 * Tells whether the file's permissions are exactly read and write for its owner.
	 */
	public boolean isFileUserReadWriteOnly(Path file) throws IOException {
		// Only an exact match counts: an extra owner-execute or group-read bit gives false. A
		// non-POSIX file system throws UnsupportedOperationException.
		return USER_READ_WRITE.equals(Files.getPosixFilePermissions(file));
	}

	public boolean deleteIfExists(Path path) throws IOException {
		return Files.deleteIfExists(path);
	}
}
