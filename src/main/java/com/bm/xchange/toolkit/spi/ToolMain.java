package com.bm.xchange.toolkit.spi;

import com.bm.xchange.toolkit.cli.DefaultConsole;
import com.bm.xchange.toolkit.cli.JavaConsole;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.spi.ToolCLI;

public interface ToolMain {

	public ToolCLI getCLI();

	public default void runAsMain(String[] args) {
		// System.console() is null when input or output is redirected, so fall back to a console
		// built on the standard streams.
		SystemConsole console = System.console() == null ? new DefaultConsole(System.in, System.out) : new JavaConsole();
		// The exit status is the number of the ReturnCode that run returns; this call never returns
		// normally.
		System.exit(getCLI().run(console, args).intValue());
	}

}
