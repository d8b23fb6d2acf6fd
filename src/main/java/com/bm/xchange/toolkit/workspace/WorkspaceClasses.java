package com.bm.xchange.toolkit.workspace;

import com.bm.xchange.toolkit.io.file.FileBackedPropertiesLoader;
import com.bm.xchange.toolkit.io.file.FileSystem;

/**
 * Instances are built once as interface constants when the interface is initialized; each line may
 * use only fields declared above it.
 */
public interface WorkspaceClasses {

	FileSystem fileSystem = new FileSystem();
	FileBackedPropertiesLoader fileBackedPropertiesLoader = new FileBackedPropertiesLoader(fileSystem);
	/**
	 * The loaders share the single FileSystem declared above.
	 */
	WorkspaceLoader workspaceLoader = new WorkspaceLoader(fileSystem);

}
